/*
 * Immutable picture of the guard at one moment: its status, the foreground app with how long it
 * has been in front, how that app was observed and how reliable the observation is, activity and
 * motion scores, battery, confirmation and warning progress, and the latest decision with its
 * reasons.
 */
package dev.peldator.guard.data

import dev.peldator.guard.core.ActivityState
import dev.peldator.guard.core.DecisionKind
import dev.peldator.guard.core.GuardState
import dev.peldator.guard.monitor.ForegroundObservationSource

/**
 * Null fields mean the value is absent, such as no foreground app, no running warning or no
 * decision yet.
 */
data class GuardRuntimeSnapshot(
    val updatedAtMillis: Long,
    val statusText: String,
    val foregroundApp: String?,
    val foregroundDurationSeconds: Int,
    val inactiveDurationSeconds: Int,
    val foregroundObservationSource: ForegroundObservationSource,
    val foregroundObservationConfidence: Double,
    val foregroundObservationTrusted: Boolean,
    val activityState: ActivityState,
    val motionScore: Double,
    val poseDeltaScore: Double,
    val batteryPercent: Int,
    val confirmationRounds: Int,
    val warningRemainingSeconds: Int?,
    val decisionKind: DecisionKind?,
    val decisionState: GuardState?,
    val reasonCode: String?,
    val reasons: List<String>,
)
