package dev.peldator.guard.monitor

/**
 * Always reports a disabled service, no foreground app and no recent interaction.
 */
class PlaceholderAccessibilitySignalMonitor : AccessibilitySignalMonitor {
    override fun latestObservation(selectedApps: Set<String>): AccessibilityObservation {
        return AccessibilityObservation(
            serviceEnabled = false,
            foregroundPackage = null,
            foregroundDurationSeconds = 0,
            hasRecentInteraction = false,
            interactionAgeSeconds = null
        )
    }
}
