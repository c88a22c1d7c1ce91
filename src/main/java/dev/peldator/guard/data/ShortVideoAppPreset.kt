/*
 * Catalogue of supported short-video apps, each with a main package, display text and optional
 * alias packages. The companion derives lookups from the entries: main packages for stored
 * selections, main plus alias packages for detection, and a map folding aliases back to their main
 * package. expandSelectedPackages goes the other way, adding aliases to a selection.
 */
package dev.peldator.guard.data

enum class ShortVideoAppPreset(
    val packageName: String,
    val displayName: String,
    val helperText: String,
    val aliasPackages: Set<String> = emptySet(),
) {
    TIKTOK("com.zhiliaoapp.musically", "TikTok", "国际版短视频应用。", aliasPackages = setOf("com.ss.android.ugc.trill")),
    DOUYIN("com.ss.android.ugc.aweme", "抖音", "国内常用短视频应用。", aliasPackages = setOf("com.ss.android.ugc.aweme.lite")),
    KUAISHOU("com.smile.gifmaker", "快手", "快手短视频。", aliasPackages = setOf("com.kwai.video")),
    WECHAT_CHANNELS("com.tencent.mm", "微信视频号", "视频号在微信里。"),
    BILIBILI("tv.danmaku.bili", "B站", "B站视频和竖屏流。", aliasPackages = setOf("com.bilibili.app.in")),
    YOUTUBE("com.google.android.youtube", "YouTube", "YouTube Shorts 在这里。");

    companion object {
        /**
         * Main packages only; the settings repository filters selections against this on both save
         * and load.
         */
        val packageWhitelist: Set<String> = entries.map { it.packageName }.toSet()
        val detectionPackageWhitelist: Set<String> = buildSet {
            entries.forEach { preset ->
                add(preset.packageName)
                addAll(preset.aliasPackages)
            }
        }
        /**
         * All six presets are selected by default.
         */
        val defaultSelection: Set<String> = setOf(
            DOUYIN.packageName,
            KUAISHOU.packageName,
            WECHAT_CHANNELS.packageName,
            BILIBILI.packageName,
            TIKTOK.packageName,
            YOUTUBE.packageName,
        )
        // Maps every main and alias package to its preset's main package.
        private val canonicalByPackage: Map<String, String> = buildMap {
            ShortVideoAppPreset.entries.forEach { preset ->
                put(preset.packageName, preset.packageName)
                preset.aliasPackages.forEach { alias ->
                    put(alias, preset.packageName)
                }
            }
        }

        fun canonicalPackageOf(rawPackageName: String): String {
            // Example: com.kwai.video gives com.smile.gifmaker, while an unlisted package comes
            // back unchanged.
            return canonicalByPackage[rawPackageName] ?: rawPackageName
        }

        fun expandSelectedPackages(selectedPackages: Set<String>): Set<String> {
            if (selectedPackages.isEmpty()) {
                return emptySet()
            }
            // Only main packages trigger expansion; aliases and unknown packages in the input pass
            // through. Example: {com.smile.gifmaker} becomes {com.smile.gifmaker, com.kwai.video},
            // but {com.kwai.video} stays as it is.
            val matchedPresets = entries.filter { it.packageName in selectedPackages }
            return selectedPackages.toMutableSet().apply {
                matchedPresets.forEach { preset ->
                    add(preset.packageName)
                    addAll(preset.aliasPackages)
                }
            }
        }
    }
}
