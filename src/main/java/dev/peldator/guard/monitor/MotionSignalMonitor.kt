/*
 * Supplies motion observations; start and stop default to no-ops.
 */
package dev.peldator.guard.monitor

interface MotionSignalMonitor {
    fun start() = Unit

    fun stop() = Unit

    fun latestObservation(): MotionObservation
}
