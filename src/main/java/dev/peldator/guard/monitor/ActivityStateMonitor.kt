/*
 * Contract for a source of activity-state observations; start and stop default to no-ops.
 */
package dev.peldator.guard.monitor

interface ActivityStateMonitor {
    fun start() = Unit

    fun stop() = Unit

    fun latestObservation(): ActivityStateObservation
}
