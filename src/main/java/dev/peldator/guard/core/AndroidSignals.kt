/*
 * A snapshot of one evaluation's inputs; confirmationRound and warningCountdownElapsed carry the
 * progress the caller tracks between calls.
 */
package dev.peldator.guard.core

import java.time.LocalTime

data class AndroidSignals(
    val now: LocalTime,
    val foregroundApp: String?,
    val foregroundDurationSeconds: Int,
    val inactiveDurationSeconds: Int,
    val activityState: ActivityState,
    val motionScore: Double,
    val poseDeltaScore: Double,
    val batteryPercent: Int,
    val userInteractionDetected: Boolean,
    val sleepConfidenceScore: Double,
    val confirmationRound: Int,
    val warningCountdownElapsed: Boolean,
)
