/*
 * Decides, for one snapshot of signals, whether the night guard should reset, cancel, keep
 * watching, ask for confirmation, warn or lock the screen. Checks run in a fixed order, and the
 * first one that fails returns early: night window, target app, user interaction, stillness timer,
 * score, confirmation rounds, then the warning countdown. The engine keeps no state of its own.
 * The caller must feed back confirmationRound and warningCountdownElapsed to move it from
 * CONFIRMING through WARNING to LOCKED.
 */
package dev.peldator.guard.core

class AndroidGuardEngine {
    fun evaluate(config: GuardConfig, signals: AndroidSignals): GuardDecision {
        if (!config.nightWindow.contains(signals.now)) {
            return GuardDecision.reset("outside_night_window", listOf("当前时间不在夜间生效时段内。"))
        }

        val foregroundApp = signals.foregroundApp
        if (foregroundApp == null || foregroundApp !in config.enabledApps) {
            return GuardDecision.reset("non_target_app", listOf("当前前台应用不在守护名单中。"))
        }

        // Checked before any scoring, so any interaction cancels the round however still the phone
        // looks.
        if (signals.userInteractionDetected) {
            return GuardDecision.cancel("user_active", listOf("检测到你仍在操作手机，已立即撤销本轮判断。"))
        }

        // A delay of zero or less becomes 1 minute, so the threshold is never below 60 seconds; a
        // delay of 2 needs 120 seconds.
        val stillLockDelay = config.putDownLockDelayMinutes.coerceAtLeast(1)

        // UNKNOWN or WALKING still counts as still when the motion score is under 0.25.
        val stillMotion = signals.activityState == ActivityState.STILL || signals.motionScore < 0.25
        val poseStable = signals.poseDeltaScore < 0.20
        val stillDurationReached = signals.inactiveDurationSeconds >= stillLockDelay * 60
        // A null floor means battery never adds weight; with a floor of 20, a battery of exactly
        // 20 counts.
        val lowBatteryReserve = config.batteryReserveFloor?.let { signals.batteryPercent <= it } ?: false
        // The clamp caps the AI boost at 0.15 and keeps an out-of-range score from lowering the
        // total.
        val sleepConfidence = if (config.aiAssistEnabled) signals.sleepConfidenceScore.coerceIn(0.0, 1.0) * 0.15 else 0.0

        // Weighted suspicion score; the AI part only adds a small boost on top.
        val score =
            (if (stillMotion) 0.35 else 0.0) +
                (if (poseStable) 0.35 else 0.0) +
                (if (stillDurationReached) 0.20 else 0.0) +
                (if (lowBatteryReserve) 0.15 else 0.0) +
                sleepConfidence

        val baseReasons = buildList {
            add("当前处于夜间生效时段。")
            add("前台应用在守护名单中。")
            if (signals.foregroundDurationSeconds > 0) {
                add("本轮目标应用已连续使用 ${signals.foregroundDurationSeconds} 秒。")
            }
            if (stillDurationReached) {
                add("放下手机后已持续静止达到 $stillLockDelay 分钟阈值。")
            }
            if (stillMotion) {
                add("运动幅度较低，可视为手机基本静止。")
            }
            if (poseStable) {
                add("姿态变化很小，符合“放下手机”的特征。")
            }
            if (lowBatteryReserve) {
                add("当前电量已低于或等于保底电量线，提高可疑权重。")
            }
            if (config.aiAssistEnabled) {
                add("AI 只提供小幅加分，不会单独触发锁屏。")
            }
        }

        // The stillness timer is required, so no score can skip it.
        if (!stillDurationReached) {
            return GuardDecision.stay(
                GuardState.ARMED,
                baseReasons + "放下后的静止计时还没达到锁屏阈值，继续观察。"
            )
        }

        // Stillness is already reached here, so the score includes 0.20; with neither the motion
        // nor the pose flag it reaches at most 0.50 and always stays ARMED.
        if (score < 0.70) {
            return GuardDecision.stay(
                GuardState.ARMED,
                baseReasons + "综合可疑分不足，继续观察。"
            )
        }

        // With confirmRounds 0, any non-negative round skips this step.
        if (signals.confirmationRound < config.confirmRounds) {
            return GuardDecision.advance(
                GuardState.CONFIRMING,
                baseReasons + "看起来你已经慢慢停下来了，小狐想再确认一下。"
            )
        }

        if (config.confirmRounds == 0 || config.preActionWarningSeconds <= 0) {
            return GuardDecision.act(
                GuardAction.LOCK_SCREEN,
                GuardState.LOCKED,
                baseReasons + "严格模式不绕弯，小狐会直接帮你合上屏。"
            )
        }

        // Motion and pose are checked again, so lifting the phone during the countdown keeps it in
        // WARNING instead of locking.
        return if (signals.warningCountdownElapsed && stillMotion && poseStable) {
            GuardDecision.act(
                GuardAction.LOCK_SCREEN,
                GuardState.LOCKED,
                baseReasons + "提醒倒计时结束，期间未检测到恢复使用信号。"
            )
        } else {
            GuardDecision.advance(
                GuardState.WARNING,
                baseReasons + "小狐差不多确定啦，先轻轻提醒你一声。"
            )
        }
    }
}
