/*
 * Builds an AccessibilityObservation from the shared AccessibilitySignalBus state, measured
 * against the current time. The foreground package is reported only when it is one of the selected
 * apps, together with how long it has been in front, in whole seconds.
 */
package dev.peldator.guard.monitor

import android.content.Context

class AccessibilityServiceSignalMonitor(
    private val context: Context,
) : AccessibilitySignalMonitor {

    override fun latestObservation(selectedApps: Set<String>): AccessibilityObservation {
        val enabled = AccessibilityServiceStateChecker.isEnabled(context)
        // With the service off or no apps selected, every field is empty except the enabled flag.
        if (!enabled || selectedApps.isEmpty()) {
            return AccessibilityObservation(
                serviceEnabled = enabled,
                foregroundPackage = null,
                foregroundDurationSeconds = 0,
                hasRecentInteraction = false,
                interactionAgeSeconds = null,
            )
        }

        val now = System.currentTimeMillis()
        val snapshot = AccessibilitySignalBus.snapshot(nowMillis = now)
        val selectedForeground = snapshot.foregroundPackage?.takeIf { it in selectedApps }
        // A selected foreground app counts at least 1 second and at most 900. For example,
        // starting 200 ms ago gives 1, and starting 2,500 ms ago gives 2.
        val durationSeconds = if (selectedForeground != null && snapshot.foregroundSinceMillis > 0L) {
            (((now - snapshot.foregroundSinceMillis) / 1000L).toInt())
                .coerceAtLeast(1)
                .coerceAtMost(FOREGROUND_DURATION_CAP_SECONDS)
        } else {
            0
        }
        // Long.MAX_VALUE marks that no interaction has been recorded yet.
        val interactionAgeMillis = if (snapshot.lastInteractionAtMillis > 0L) {
            (now - snapshot.lastInteractionAtMillis).coerceAtLeast(0L)
        } else {
            Long.MAX_VALUE
        }
        val interactionAgeSeconds = if (interactionAgeMillis == Long.MAX_VALUE) {
            null
        } else {
            (interactionAgeMillis / 1000L).toInt().coerceAtLeast(0)
        }

        // Interaction counts as recent when it is at most 6,000 ms old. With no interaction
        // recorded, the age stays Long.MAX_VALUE and never qualifies.
        return AccessibilityObservation(
            serviceEnabled = true,
            foregroundPackage = selectedForeground,
            foregroundDurationSeconds = durationSeconds,
            hasRecentInteraction = interactionAgeMillis <= RECENT_INTERACTION_WINDOW_MS,
            interactionAgeSeconds = interactionAgeSeconds,
        )
    }

    private companion object {
        const val RECENT_INTERACTION_WINDOW_MS: Long = 6_000L
        const val FOREGROUND_DURATION_CAP_SECONDS: Int = 900
    }
}
