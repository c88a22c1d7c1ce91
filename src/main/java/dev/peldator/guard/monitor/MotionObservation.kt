/*
 * Holds three motion-related scores read from a MotionSignalMonitor.
 */
package dev.peldator.guard.monitor

data class MotionObservation(
    val motionScore: Double,
    val poseDeltaScore: Double,
    val flatnessScore: Double
)
