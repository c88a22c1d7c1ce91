/*
 * Defines one immutable record holding a timestamped status text, the observed foreground app with
 * its source, confidence and trust flag, activity and battery readings, and an optional decision.
 */
package dev.peldator.guard.data

import dev.peldator.guard.core.ActivityState
import dev.peldator.guard.core.DecisionKind
import dev.peldator.guard.core.GuardState
import dev.peldator.guard.monitor.ForegroundObservationSource

/**
 * As a data class it compares by value, and nothing ties the five nullable fields together, so any
 * one may be null alone.
 */
data class GuardRuntimeEvent(
    val updatedAtMillis: Long,
    val statusText: String,
    val foregroundApp: String?,
    val inactiveDurationSeconds: Int,
    val foregroundObservationSource: ForegroundObservationSource,
    val foregroundObservationConfidence: Double,
    val foregroundObservationTrusted: Boolean,
    val activityState: ActivityState,
    val batteryPercent: Int,
    val confirmationRounds: Int,
    val decisionKind: DecisionKind?,
    val decisionState: GuardState?,
    val reasonCode: String?,
    val warningRemainingSeconds: Int?,
)
