/*
 * Always reports no foreground package with zero duration, source NONE and confidence 0.0.
 */
package dev.peldator.guard.monitor

class PlaceholderUsageAccessMonitor : UsageAccessMonitor {
    override fun latestObservation(selectedApps: Set<String>): ForegroundAppObservation {
        return ForegroundAppObservation(packageName = null, durationSeconds = 0)
    }
}
