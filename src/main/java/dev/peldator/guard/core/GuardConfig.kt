/*
 * Immutable guard settings: enabled app names, night window, intensity, timing values,
 * confirmation rounds, a nullable battery floor and an assist flag.
 */
package dev.peldator.guard.core

data class GuardConfig(
    val enabledApps: Set<String>,
    val nightWindow: NightWindow,
    val intensityLevel: IntensityLevel,
    val putDownLockDelayMinutes: Int,
    val preActionWarningSeconds: Int,
    val confirmRounds: Int,
    val confirmWindowSeconds: Int,
    val batteryReserveFloor: Int?,
    val aiAssistEnabled: Boolean,
)
