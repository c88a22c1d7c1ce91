/*
 * Bundles timing and confirmation values like GuardConfig's, plus iOS usage, warning-buffer and
 * snooze durations.
 */
package dev.peldator.guard.core

data class IntensityProfile(
    val putDownLockDelayMinutes: Int,
    val confirmRounds: Int,
    val confirmWindowSeconds: Int,
    val preActionWarningSeconds: Int,
    val iosContinuousUsageMinutes: Int,
    val iosWarningBufferSeconds: Int,
    val iosSnoozeMinutes: Int,
)
