package dev.peldator.guard.monitor

/**
 * Always reports no foreground app, no input events and no last input time.
 */
class PlaceholderAccessibilitySignalMonitor : AccessibilitySignalMonitor {
    override fun latestObservation(selectedApps: Set<String>): AccessibilityObservation {
        return AccessibilityObservation(
            isSelectedAppInForeground = false,
            foregroundPackage = null,
            criticalInputEvents = 0,
            selectedAppInputDetected = false,
            lastInputAtMillis = null
        )
    }
}
