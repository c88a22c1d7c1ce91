/*
 * Copy of the signal bus state at one moment, with times in epoch milliseconds.
 */
package dev.peldator.guard.monitor

data class AccessibilitySignalSnapshot(
    val foregroundPackage: String?,
    val foregroundSinceMillis: Long,
    val lastInteractionAtMillis: Long,
    val updatedAtMillis: Long,
)
