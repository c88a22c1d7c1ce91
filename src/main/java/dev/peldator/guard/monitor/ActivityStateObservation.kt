/*
 * Wraps one ActivityState reading reported by an ActivityStateMonitor.
 */
package dev.peldator.guard.monitor

import dev.peldator.guard.core.ActivityState

data class ActivityStateObservation(
    val state: ActivityState,
)
