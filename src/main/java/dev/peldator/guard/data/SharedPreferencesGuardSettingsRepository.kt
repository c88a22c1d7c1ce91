/*
 * Reads and writes GuardSettings in a private preferences file, storing enums by name and the app
 * selection as one separator-joined string. load repairs what it finds: unknown packages are
 * dropped, bad enum names fall back to defaults and the lock delay is clamped into range.
 */
package dev.peldator.guard.data

import android.content.Context
import dev.peldator.guard.core.IntensityLevel

class SharedPreferencesGuardSettingsRepository(
    context: Context,
) {
    private val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun load(): GuardSettings {
        val allowedPackages = ShortVideoAppPreset.packageWhitelist
        // Example: "tv.danmaku.bili||x.y" splits into bili, a blank and x.y; the blank is dropped
        // and x.y is not whitelisted, leaving {tv.danmaku.bili}. An empty result or a missing
        // value yields defaultSelection, so a saved empty selection reloads as the default.
        val storedApps = preferences.getString(KEY_APPS, null)
            ?.split(SEPARATOR)
            ?.filter { it.isNotBlank() }
            ?.toSet()
            ?.intersect(allowedPackages)
            ?.takeIf { it.isNotEmpty() }
            ?: ShortVideoAppPreset.defaultSelection
        // Reading and parsing both fall back to the default on any failure.
        val storedWindow = runCatching {
            preferences.getString(KEY_WINDOW, NightWindowPreset.BALANCED.name)
                ?.let { NightWindowPreset.valueOf(it) }
        }.getOrNull()
            ?: NightWindowPreset.BALANCED
        // valueOf throws for a name that matches no entry, which runCatching turns into null.
        val storedIntensity = runCatching {
            preferences.getString(KEY_INTENSITY, IntensityLevel.STANDARD.name)
                ?.let { IntensityLevel.valueOf(it) }
        }.getOrNull()
            ?: IntensityLevel.STANDARD
        // The default here depends on the intensity just loaded, so intensity must be read first;
        // a stored value above MAX becomes MAX, one below MIN becomes MIN.
        val storedPutDownLockDelayMinutes = preferences.getInt(
            KEY_FOREGROUND_THRESHOLD_MINUTES,
            GuardSettings.defaultPutDownLockDelayMinutes(storedIntensity),
        ).coerceIn(
            GuardSettings.MIN_PUT_DOWN_LOCK_DELAY_MINUTES,
            GuardSettings.MAX_PUT_DOWN_LOCK_DELAY_MINUTES,
        )
        // Read as stored, with 20 when absent.
        val storedBatteryFloor = preferences.getInt(KEY_BATTERY_FLOOR, 20)
        val storedAiAssist = preferences.getBoolean(KEY_AI_ASSIST, false)

        return GuardSettings(
            enabledAppIds = storedApps,
            nightWindowPreset = storedWindow,
            intensityLevel = storedIntensity,
            putDownLockDelayMinutes = storedPutDownLockDelayMinutes,
            batteryReserveFloor = storedBatteryFloor,
            aiAssistEnabled = storedAiAssist,
        )
    }

    fun save(settings: GuardSettings) {
        // Only main packages are written; aliases and unknown packages are dropped.
        val whitelistedPackages = settings.enabledAppIds.intersect(ShortVideoAppPreset.packageWhitelist)
        // All values go through one editor, and apply() commits them together without blocking.
        preferences.edit()
            .putString(KEY_APPS, whitelistedPackages.joinToString(SEPARATOR))
            .putString(KEY_WINDOW, settings.nightWindowPreset.name)
            .putString(KEY_INTENSITY, settings.intensityLevel.name)
            .putInt(KEY_FOREGROUND_THRESHOLD_MINUTES, settings.putDownLockDelayMinutes)
            .putInt(KEY_BATTERY_FLOOR, settings.batteryReserveFloor)
            .putBoolean(KEY_AI_ASSIST, settings.aiAssistEnabled)
            .apply()
    }

    private companion object {
        const val PREF_NAME = "guard_settings"
        const val KEY_APPS = "enabled_apps"
        const val KEY_WINDOW = "night_window"
        const val KEY_INTENSITY = "intensity_level"
        const val KEY_FOREGROUND_THRESHOLD_MINUTES = "foreground_threshold_minutes"
        const val KEY_BATTERY_FLOOR = "battery_floor"
        const val KEY_AI_ASSIST = "ai_assist"
        const val SEPARATOR = "|"
    }
}
