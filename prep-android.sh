#!/bin/bash
# Android prep for a plain-Maven build (run by maven-antrun-plugin in generate-sources):
#  1. unpack AARs, merge their classes.jar (+ libs/*.jar) into target/classes (test AARs -> target/test-classes)
#  2. aapt: compile app res + library res into target/resources.ap_, generate R.java for app + library packages
#  3. write com/android/tools/test_config.properties for Robolectric binary-resources mode
set -euo pipefail
cd "$(dirname "$0")"
B=$PWD; T=$B/target
FW=/usr/share/android-framework-res/framework-res.apk   # Android 10 (API 29) framework resources, used as aapt -I
rm -rf "$T/aar" "$T/test-aar" "$T/generated-sources/r" "$T/aar-res"
mkdir -p "$T/aar" "$T/test-aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar-res"

unpack() { # aar, unpack dir, classes dir
  local d="$2/$(basename "$1" .aar)"
  mkdir -p "$d"
  unzip -q -o "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$3"
  done
  return 0
}
for a in "$T"/aars/*.aar; do unpack "$a" "$T/aar" "$T/classes"; done
for a in "$T"/test-aars/*.aar; do unpack "$a" "$T/test-aar" "$T/test-classes"; done

RES=(-S "$B/src/main/res"); PKGS=()
for d in "$T"/aar/*/; do
  n=$(basename "$d")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS+=("$p")
  [ -d "$d/res" ] || continue
  cp -r "$d/res" "$T/aar-res/$n"
  # aapt1 does not know the aapt2-only <id name="x"/> shorthand
  sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$T/aar-res/$n"/values*/*.xml 2>/dev/null || true
  RES+=(-S "$T/aar-res/$n")
done
# Library res may use android: attrs newer than the API-29 framework-res.apk (core 1.16: android:lStar).
# Drop <attr name="android:X"/> and <item name="android:X"> lines for every X the framework does not define.
aapt dump resources "$FW" | sed -n 's|^ *spec resource 0x[0-9a-f]* android:attr/\([A-Za-z0-9_]*\): flags=0x40000000$|\1|p' | sort -u > "$T/fw-attrs.txt"
grep -rhoE '<(attr|item) name="android:[A-Za-z0-9_]+"' "$T"/aar-res/*/values*/ | sed 's|.*android:\([A-Za-z0-9_]*\)"|\1|' \
  | sort -u | comm -23 - "$T/fw-attrs.txt" > "$T/dropped-attrs.txt"
while read -r a; do sed -i -E "/<(attr|item) name=\"android:$a\"/d" "$T"/aar-res/*/values*/*.xml; done < "$T/dropped-attrs.txt"
# The Android 10 framework-res.apk does not know foregroundServiceType="specialUse" (API 34): aapt gets a copy
# without that attribute; Robolectric reads the real manifest (test_config.properties below).
mkdir -p "$T/aapt"; sed 's/ android:foregroundServiceType="specialUse"//' "$B/src/main/AndroidManifest.xml" > "$T/aapt/AndroidManifest.xml"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$T/aapt/AndroidManifest.xml" "${RES[@]}" -I "$FW" \
  -J "$T/generated-sources/r" --extra-packages "$EXTRA" -F "$T/resources.ap_"
# This project keeps its own src/main/java/dev/peldator/guard/R.java (ids pinned by res/values/public.xml),
# so the R that aapt generates for the app package is dropped; the library R classes are kept.
rm -f "$T/generated-sources/r/dev/peldator/guard/R.java"
# Library code still reads R.styleable.<S>_android_<X> (androidx.core ColorStateListInflaterCompat reads
# ColorStateListItem_android_lStar): alias it to the same-named app attr index <S>_<X> to avoid NoSuchFieldError.
while read -r a; do
  find "$T/generated-sources/r" -name R.java -exec sed -i -E \
    "s/^( *)public static int ([A-Za-z0-9_]+)_$a = ([0-9]+);$/&\n\1public static int \2_android_$a = \3;/" {} +
done < "$T/dropped-attrs.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=dev.peldator.guard
PROPS
echo "prep-android: $(ls "$T"/aars | wc -l) aars, $(printf '%s\n' "${PKGS[@]}" | sort -u | wc -l) R packages"
