/*
 * Returns the same fixed three scores on every call, without reading any sensor.
 */
package dev.peldator.guard.monitor

class PlaceholderMotionSignalMonitor : MotionSignalMonitor {
    override fun latestObservation(): MotionObservation {
        return MotionObservation(
            motionScore = 0.08,
            poseDeltaScore = 0.05,
            flatnessScore = 0.9
        )
    }
}
