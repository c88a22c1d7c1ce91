/*
 * Provides foreground observations for selected apps; both hint methods default to returning null.
 */
package dev.peldator.guard.monitor

interface UsageAccessMonitor {
    fun latestRetentionHint(): ForegroundRetentionHint? = null
    fun latestForegroundHint(): ForegroundRetentionHint? = null
    fun latestObservation(selectedApps: Set<String>): ForegroundAppObservation
}
