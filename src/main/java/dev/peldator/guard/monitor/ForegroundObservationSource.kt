/*
 * Names the signals that can report a foreground app; NONE means no source.
 */
package dev.peldator.guard.monitor

enum class ForegroundObservationSource {
    NONE,
    EVENTS,
    USAGE_DELTA,
    USAGE_RECENT_INTERACTION,
    ACCESSIBILITY_EVENT,
    RUNNING_PROCESS,
    CACHED_RECENT,
    CACHED_USAGE_HINT,
    MANUAL_SESSION
}
