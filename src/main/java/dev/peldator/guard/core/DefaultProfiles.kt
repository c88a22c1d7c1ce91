/*
 * Maps each intensity level to a fixed IntensityProfile of timing values. Confirmation rounds and
 * snooze minutes are not set here; they come from IntensityUiPolicy for the same level, so they
 * always agree with that policy. Because the when has no else branch, it must name every level,
 * and a new level fails to compile until it gets a profile. The minute-based lock delay is the
 * value the engine multiplies by 60 to get its stillness threshold.
 */
package dev.peldator.guard.core

object DefaultProfiles {
    fun forIntensity(level: IntensityLevel): IntensityProfile {
        val uiPolicy = IntensityUiPolicy.of(level)
        return when (level) {
            // Slowest profile: a 10 s confirmation window and 10 minutes of stillness before locking.
            IntensityLevel.LIGHT -> IntensityProfile(
                confirmWindowSeconds = 10,
                confirmRounds = uiPolicy.warningRounds,
                preActionWarningSeconds = 20,
                iosWarningBufferSeconds = 6,
                putDownLockDelayMinutes = 10,
                iosContinuousUsageMinutes = 30,
                iosSnoozeMinutes = uiPolicy.snoozeMinutes,
            )
            // Middle profile: a two-minute lock delay, which the engine's check reads as 120
            // seconds of stillness.
            IntensityLevel.STANDARD -> IntensityProfile(
                confirmWindowSeconds = 2,
                confirmRounds = uiPolicy.warningRounds,
                preActionWarningSeconds = 10,
                iosWarningBufferSeconds = 5,
                putDownLockDelayMinutes = 2,
                iosContinuousUsageMinutes = 15,
                iosSnoozeMinutes = uiPolicy.snoozeMinutes,
            )
            // A one-second confirmation window, no iPhone warning buffer and a one-minute lock
            // delay, the lowest the engine allows.
            IntensityLevel.STRICT -> IntensityProfile(
                confirmWindowSeconds = 1,
                confirmRounds = uiPolicy.warningRounds,
                preActionWarningSeconds = 8,
                iosWarningBufferSeconds = 0,
                putDownLockDelayMinutes = 1,
                iosContinuousUsageMinutes = 10,
                iosSnoozeMinutes = uiPolicy.snoozeMinutes,
            )
        }
    }
}
