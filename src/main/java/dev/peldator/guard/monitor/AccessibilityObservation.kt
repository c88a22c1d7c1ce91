/*
 * One reading of foreground-app and interaction signals from the accessibility service.
 */
package dev.peldator.guard.monitor

data class AccessibilityObservation(
    val serviceEnabled: Boolean,
    val foregroundPackage: String?,
    val foregroundDurationSeconds: Int,
    val hasRecentInteraction: Boolean,
    val interactionAgeSeconds: Int?,
)
