/*
 * Maps one snapshot of iPhone signals and the guard config to a single GuardDecision, testing
 * conditions in a fixed order and returning at the first match: the night window, then the target
 * app, then the usage threshold from the intensity profile, then whether the warning was shown,
 * then snooze, exit and expiry. It keeps no state between calls, so the caller must report
 * warningShown and the user's choices in each snapshot.
 */
package dev.peldator.guard.core

/**
 * iPhone 侧的简化策略链（iOS Guard Policy）。
 *
 * 在夜间窗口内，目标 app 连续使用达到强度档位的阈值后先显示警告页；
 * 用户选择行放或离开 app 则取消，警告超时则屏蔽该 app。
 */
class IosGuardPolicy {
    fun evaluate(config: GuardConfig, signals: IosSignals): GuardDecision {
        if (!config.nightWindow.contains(signals.now)) {
            return GuardDecision.reset(
                reasonCode = "outside_night_window",
                reasons = listOf("The device is outside the configured night window."),
            )
        }

        val currentApp = signals.currentApp
        if (currentApp == null || currentApp !in config.enabledApps) {
            return GuardDecision.stay(
                state = GuardState.NIGHT_ACTIVE,
                reasons = listOf("The current app is not one of the selected short-video apps."),
            )
        }

        val profile = DefaultProfiles.forIntensity(config.intensityLevel)
        // Profile minutes are turned into seconds to match continuousUsageSeconds; with a
        // 10-minute profile the threshold is 600, so 599 seconds still stays.
        val thresholdSeconds = profile.iosContinuousUsageMinutes * 60

        if (signals.continuousUsageSeconds < thresholdSeconds) {
            return GuardDecision.stay(
                state = GuardState.NIGHT_ACTIVE,
                reasons = listOf("Continuous usage is still below the iPhone shield threshold."),
            )
        }

        // Checks below only run once the caller reports that the sheet was shown.
        if (!signals.warningShown) {
            return GuardDecision.advance(
                state = GuardState.WARNING_SHEET,
                reasons = listOf("The threshold is reached, so the warning sheet should be shown."),
            )
        }

        // Snooze is tested before exit and expiry, so if several flags are true at once the
        // decision is a cancel and no shield is applied.
        if (signals.userSelectedSnooze) {
            return GuardDecision.cancel(
                reasonCode = "user_snoozed",
                reasons = listOf("The user explicitly asked for a short extra viewing window."),
            )
        }

        if (signals.userExitedApp) {
            return GuardDecision.cancel(
                reasonCode = "user_exit",
                reasons = listOf("The user already left the target app."),
            )
        }

        if (signals.warningExpired) {
            return GuardDecision.act(
                action = GuardAction.APPLY_SHIELD,
                state = GuardState.SHIELDED,
                reasons = listOf("The warning expired and the app should now be shielded."),
            )
        }

        // None of the user's choices and no expiry has been reported yet.
        return GuardDecision.stay(
            state = GuardState.WARNING_SHEET,
            reasons = listOf("The warning sheet is visible and waiting for user input."),
        )
    }
}
