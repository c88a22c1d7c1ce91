/*
 * Calls IosGuardPolicy.evaluate with one default config and signal defaults that sit inside the
 * night window, exactly at the usage threshold. Each test changes one or two signals to fix the
 * order of decisions: a reset outside the window, staying below the threshold, the warning before
 * any shield, and a snooze winning over an expired warning.
 */
package dev.peldator.guard.core

import dev.peldator.guard.data.GuardSettings
import dev.peldator.guard.data.ShortVideoAppPreset
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalTime

class IosGuardPolicyTest {
    private val policy = IosGuardPolicy()

    // STANDARD (15 minutes, so 900 seconds) inside the 23:30-07:00 window.
    private val config = GuardSettings().toGuardConfig()

    /**
     * With no arguments this describes 00:15 and 900 s of Douyin use, with the warning not shown,
     * not expired and not snoozed.
     */
    private fun evaluate(
        now: LocalTime = LocalTime.of(0, 15),
        usageSeconds: Int = 900,
        shown: Boolean = false,
        expired: Boolean = false,
        snooze: Boolean = false,
    ) = policy.evaluate(
        config,
        IosSignals(now, ShortVideoAppPreset.DOUYIN.packageName, usageSeconds, shown, expired, snooze, userExitedApp = false),
    )

    @Test
    fun outsideWindowResetsAndBelowThresholdKeepsWatching() {
        val outside = evaluate(now = LocalTime.NOON)
        assertEquals(DecisionKind.RESET to "outside_night_window", outside.kind to outside.reasonCode)
        // 899 is one second under the 900 s threshold, so the policy stays in NIGHT_ACTIVE.
        val below = evaluate(usageSeconds = 899)
        assertEquals(DecisionKind.STAY to GuardState.NIGHT_ACTIVE, below.kind to below.state)
    }

    @Test
    fun reachedThresholdWarnsFirstThenSnoozeWinsOverExpiryAndExpiryShields() {
        // Even when expired is set, a warning that was never shown leads to the warning sheet
        // first.
        val warn = evaluate(expired = true)
        assertEquals(DecisionKind.ADVANCE to GuardState.WARNING_SHEET, warn.kind to warn.state)
        val snoozed = evaluate(shown = true, expired = true, snooze = true)
        assertEquals(DecisionKind.CANCEL to "user_snoozed", snoozed.kind to snoozed.reasonCode)
        val shielded = evaluate(shown = true, expired = true)
        assertEquals(GuardAction.APPLY_SHIELD to GuardState.SHIELDED, shielded.action to shielded.state)
    }
}
