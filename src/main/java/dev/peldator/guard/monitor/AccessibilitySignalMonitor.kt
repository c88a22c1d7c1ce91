/*
 * Contract for reading accessibility signals filtered to a set of selected apps.
 */
package dev.peldator.guard.monitor

interface AccessibilitySignalMonitor {
    fun latestObservation(selectedApps: Set<String>): AccessibilityObservation
}
