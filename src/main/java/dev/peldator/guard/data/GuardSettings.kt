/*
 * Holds the user's guard choices as an immutable value whose change methods return modified
 * copies. The put-down lock delay is clamped to 1..30 both when set and again in toGuardConfig, so
 * a delay passed straight to the constructor still reaches the config in range. toGuardConfig
 * combines the stored choices with the warning and confirmation timings of the DefaultProfiles
 * entry for the current intensity, so those timings change only with the intensity.
 */
package dev.peldator.guard.data

import dev.peldator.guard.core.DefaultProfiles
import dev.peldator.guard.core.GuardConfig
import dev.peldator.guard.core.IntensityLevel

data class GuardSettings(
    val enabledAppIds: Set<String> = ShortVideoAppPreset.defaultSelection,
    val nightWindowPreset: NightWindowPreset = NightWindowPreset.BALANCED,
    val intensityLevel: IntensityLevel = IntensityLevel.STANDARD,
    val putDownLockDelayMinutes: Int = defaultPutDownLockDelayMinutes(IntensityLevel.STANDARD),
    val batteryReserveFloor: Int = 20,
    val aiAssistEnabled: Boolean = false,
) {
    /**
     * Toggles membership on a new set, leaving the current one unchanged: with {a, b}, toggling b
     * gives {a} and toggling c gives {a, b, c}.
     */
    fun toggleApp(packageName: String): GuardSettings {
        val nextApps = enabledAppIds.toMutableSet()
        if (nextApps.contains(packageName)) {
            nextApps.remove(packageName)
        } else {
            nextApps.add(packageName)
        }
        return copy(enabledAppIds = nextApps)
    }

    fun withIntensity(intensity: IntensityLevel): GuardSettings {
        // If the old default were 5 and the delay is 5, the delay moves to the new intensity's
        // default, while a delay of 12 stays 12; either result is then clamped to 1..30.
        val previousDefault = defaultPutDownLockDelayMinutes(intensityLevel)
        val nextDefault = defaultPutDownLockDelayMinutes(intensity)
        // A delay still at the old intensity's default follows the new default; a custom delay is kept.
        val nextThreshold = when {
            putDownLockDelayMinutes == previousDefault -> nextDefault
            else -> putDownLockDelayMinutes
        }.coerceIn(MIN_PUT_DOWN_LOCK_DELAY_MINUTES, MAX_PUT_DOWN_LOCK_DELAY_MINUTES)
        return copy(
            intensityLevel = intensity,
            putDownLockDelayMinutes = nextThreshold,
        )
    }

    /**
     * Out-of-range input is clamped rather than rejected, so 0 becomes 1 and 45 becomes 30.
     */
    fun withPutDownLockDelayMinutes(minutes: Int): GuardSettings {
        return copy(
            putDownLockDelayMinutes = minutes.coerceIn(
                MIN_PUT_DOWN_LOCK_DELAY_MINUTES,
                MAX_PUT_DOWN_LOCK_DELAY_MINUTES,
            ),
        )
    }

    fun toGuardConfig(): GuardConfig {
        val profile = DefaultProfiles.forIntensity(intensityLevel)
        return GuardConfig(
            enabledApps = enabledAppIds,
            nightWindow = nightWindowPreset.toNightWindow(),
            intensityLevel = intensityLevel,
            putDownLockDelayMinutes = putDownLockDelayMinutes.coerceIn(
                MIN_PUT_DOWN_LOCK_DELAY_MINUTES,
                MAX_PUT_DOWN_LOCK_DELAY_MINUTES,
            ),
            preActionWarningSeconds = profile.preActionWarningSeconds,
            confirmRounds = profile.confirmRounds,
            confirmWindowSeconds = profile.confirmWindowSeconds,
            batteryReserveFloor = batteryReserveFloor,
            aiAssistEnabled = aiAssistEnabled,
        )
    }

    companion object {
        const val MIN_PUT_DOWN_LOCK_DELAY_MINUTES = 1
        const val MAX_PUT_DOWN_LOCK_DELAY_MINUTES = 30

        /**
         * Serves both the constructor default and withIntensity, which compares against it to tell
         * an untouched delay from a custom one.
         */
        fun defaultPutDownLockDelayMinutes(intensity: IntensityLevel): Int {
            return DefaultProfiles.forIntensity(intensity).putDownLockDelayMinutes
        }
    }
}
