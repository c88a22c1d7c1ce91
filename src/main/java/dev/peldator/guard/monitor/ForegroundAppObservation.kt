/*
 * Holds an observed foreground app, its duration, reporting source and confidence score, and
 * decides whether the observation is trusted: some sources always are, some never, and the rest
 * only once the score reaches a per-source threshold.
 */
package dev.peldator.guard.monitor

private const val RUNNING_PROCESS_TRUST_THRESHOLD = 0.8

private const val MANUAL_SESSION_TRUST_THRESHOLD = 0.85

private const val CACHED_USAGE_HINT_TRUST_THRESHOLD = 0.8

private const val CACHED_RECENT_TRUST_THRESHOLD = 0.8

data class ForegroundAppObservation(
    val packageName: String?,
    val durationSeconds: Int,
    val source: ForegroundObservationSource = ForegroundObservationSource.NONE,
    val confidenceScore: Double = 0.0
) {
    /**
     * For example, RUNNING_PROCESS at 0.8 is trusted while MANUAL_SESSION at 0.8 is not; the
     * defaults (NONE, 0.0) are never trusted.
     */
    fun isTrusted(): Boolean {
        return when (source) {
            ForegroundObservationSource.EVENTS,
            ForegroundObservationSource.USAGE_DELTA -> true
            ForegroundObservationSource.ACCESSIBILITY_EVENT -> true
            ForegroundObservationSource.RUNNING_PROCESS -> confidenceScore >= RUNNING_PROCESS_TRUST_THRESHOLD
            ForegroundObservationSource.CACHED_RECENT -> confidenceScore >= CACHED_RECENT_TRUST_THRESHOLD
            ForegroundObservationSource.CACHED_USAGE_HINT -> confidenceScore >= CACHED_USAGE_HINT_TRUST_THRESHOLD
            ForegroundObservationSource.MANUAL_SESSION -> confidenceScore >= MANUAL_SESSION_TRUST_THRESHOLD
            ForegroundObservationSource.USAGE_RECENT_INTERACTION,
            ForegroundObservationSource.NONE -> false
        }
    }
}
