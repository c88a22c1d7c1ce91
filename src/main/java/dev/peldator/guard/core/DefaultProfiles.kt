package dev.peldator.guard.core

object DefaultProfiles {
    /**
     * Confirmation rounds and snooze come from IntensityUiPolicy so they match the UI; other
     * timings are fixed here per level.
     */
    fun forIntensity(level: IntensityLevel): IntensityProfile {
        val uiPolicy = IntensityUiPolicy.of(level)
        return when (level) {
            // Slowest profile: checks every 10 s and needs 10 minutes of stillness before locking.
            IntensityLevel.LIGHT -> IntensityProfile(
                checkIntervalSeconds = 10,
                confirmRounds = uiPolicy.warningRounds,
                preActionWarningSeconds = 20,
                minimumStillSeconds = 6,
                putDownLockDelayMinutes = 10,
                recentWindowMinutes = 30,
                snoozeMinutes = uiPolicy.snoozeMinutes,
            )
            IntensityLevel.STANDARD -> IntensityProfile(
                checkIntervalSeconds = 2,
                confirmRounds = uiPolicy.warningRounds,
                preActionWarningSeconds = 10,
                minimumStillSeconds = 5,
                putDownLockDelayMinutes = 2,
                recentWindowMinutes = 15,
                snoozeMinutes = uiPolicy.snoozeMinutes,
            )
            // Polls every second with no minimum still time and a one-minute lock delay, the
            // lowest the engine allows.
            IntensityLevel.STRICT -> IntensityProfile(
                checkIntervalSeconds = 1,
                confirmRounds = uiPolicy.warningRounds,
                preActionWarningSeconds = 8,
                minimumStillSeconds = 0,
                putDownLockDelayMinutes = 1,
                recentWindowMinutes = 10,
                snoozeMinutes = uiPolicy.snoozeMinutes,
            )
        }
    }
}
