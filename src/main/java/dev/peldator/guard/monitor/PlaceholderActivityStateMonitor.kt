/*
 * Implements ActivityStateMonitor by always reporting ActivityState.UNKNOWN, with no sensing.
 */
package dev.peldator.guard.monitor

import dev.peldator.guard.core.ActivityState

class PlaceholderActivityStateMonitor : ActivityStateMonitor {
    override fun latestObservation(): ActivityStateObservation {
        return ActivityStateObservation(ActivityState.UNKNOWN)
    }
}
