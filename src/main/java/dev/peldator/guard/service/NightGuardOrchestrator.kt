/*
 * Turns guard settings and a permission snapshot into user-facing text: a preview card, a one-line
 * service status and live status lines. buildPreview builds one sample night from the settings,
 * runs it through the engine and maps the decision's kind and state into labels. liveStatusText
 * applies the same kind-to-text mapping to a decision produced elsewhere. stateLabel is the shared
 * state-to-text table for both paths. One engine instance is created per orchestrator and reused
 * by every buildPreview call.
 */
package dev.peldator.guard.service

import dev.peldator.guard.core.ActivityState
import dev.peldator.guard.core.AndroidGuardEngine
import dev.peldator.guard.core.AndroidSignals
import dev.peldator.guard.core.DecisionKind
import dev.peldator.guard.core.DefaultProfiles
import dev.peldator.guard.core.GuardDecision
import dev.peldator.guard.core.GuardState
import dev.peldator.guard.data.GuardSettings
import dev.peldator.guard.data.ShortVideoAppPreset
import dev.peldator.guard.permissions.GuardCapability
import dev.peldator.guard.permissions.GuardCapabilitySnapshot

import java.time.LocalTime

/**
 * 编排器：根据规则状态机的评估结果生成预览、服务状态与实时叙事文案。
 */
class NightGuardOrchestrator {
    private val engine = AndroidGuardEngine()

    fun buildPreview(
        settings: GuardSettings,
        capabilities: GuardCapabilitySnapshot,
    ): GuardPreview {
        val guardConfig = settings.toGuardConfig()
        // The profile supplies the confirm rounds, window and warning seconds used both in the
        // sample signals and in the threshold text, so the two always agree.
        val profile = DefaultProfiles.forIntensity(settings.intensityLevel)
        // toGuardConfig has already clamped the delay, so the narrative and the sample still-time
        // stay within 1 to 30 minutes even if stored settings hold an out-of-range value.
        val putDownLockDelayMinutes = guardConfig.putDownLockDelayMinutes
        // Makes the sample inactivity exactly equal to the put-down delay, for example 5 minutes
        // gives 300 seconds, so the sample sits right on the gate.
        val gateSeconds = putDownLockDelayMinutes * 60
        // The first enabled app becomes the sample foreground app. With no enabled apps, the
        // DOUYIN preset package is used instead.
        val detectApp = settings.enabledAppIds.firstOrNull() ?: ShortVideoAppPreset.DOUYIN.packageName

        // A fixed scenario at 00:15: the phone is still, scrolling is minimal and the app has been
        // stable for 240 seconds. The battery sits exactly at the reserve floor, the confirm rounds
        // are already met and the warning countdown has not elapsed, so the preview shows how far
        // the current settings would carry a typical night.
        val sampleSignals = AndroidSignals(
            now = LocalTime.of(0, 15),
            foregroundApp = detectApp,
            foregroundDurationSeconds = 240,
            inactiveDurationSeconds = gateSeconds,
            activityState = ActivityState.STILL,
            motionScore = 0.08,
            poseDeltaScore = 0.05,
            batteryPercent = settings.batteryReserveFloor,
            userInteractionDetected = false,
            sleepConfidenceScore = if (settings.aiAssistEnabled) 0.60 else 0.0,
            confirmationRound = profile.confirmRounds,
            warningCountdownElapsed = false,
        )
        val decision = engine.evaluate(guardConfig, sampleSignals)
        // A null result means nothing is missing. Battery optimization gets its own hint, and any
        // other missing capability shares the generic one.
        val nextMissingCapability = capabilities.nextMissingCapability()
        val nextActionHint = when (nextMissingCapability) {
            null -> "可以让小狐上岗"
            GuardCapability.BATTERY_OPTIMIZATION -> "还差后台保活"
            else -> "还有权限没开"
        }

        // Each enabled package is shown by the display name of a matching preset, or by its raw
        // package name. An empty list gives an empty summary.
        return GuardPreview(
            readinessLabel = nextActionHint,
            monitoredAppsSummary = settings.enabledAppIds.joinToString(separator = ", ") { packageName ->
                ShortVideoAppPreset.entries
                    .firstOrNull { it.packageName == packageName }
                    ?.displayName
                    ?: packageName
            },
            thresholdSummary = buildString {
                // With a 5-minute delay, 2 rounds of 30 seconds and a 15-second warning, the
                // sentence states 5, 2, 30 and 15 in that order.
                append("放下手机安静待上 ")
                append(putDownLockDelayMinutes)
                append(" 分钟后，小狐会先确认；确认 ")
                append(profile.confirmRounds)
                append(" 轮（每轮 ")
                append(profile.confirmWindowSeconds)
                append(" 秒）后，再给你 ")
                append(profile.preActionWarningSeconds)
                append(" 秒收尾时间。")
            },
            decisionLabel = when (decision.kind) {
                // ADVANCE and STAY name the resulting state through stateLabel. CANCEL and RESET
                // show the raw reasonCode untranslated.
                DecisionKind.ACT -> "按这个样子，小狐会帮你合上屏"
                DecisionKind.ADVANCE -> "下一步会走到${stateLabel(decision.state)}"
                DecisionKind.STAY -> "会先停在${stateLabel(decision.state)}"
                DecisionKind.CANCEL -> "这轮先放过：${decision.reasonCode}"
                DecisionKind.RESET -> "重新来过：${decision.reasonCode}"
            },
            reasons = decision.reasons,
        )
    }

    fun buildServiceStatus(
        settings: GuardSettings,
        capabilities: GuardCapabilitySnapshot,
    ): String {
        // When the snapshot is not ready, the method returns a capability hint early, and none of
        // the settings are read.
        if (!capabilities.isReadyForNightGuard()) {
            val missing = capabilities.nextMissingCapability()
            return when (missing) {
                GuardCapability.BATTERY_OPTIMIZATION -> "这台手机还得把省电限制放开，不然小狐容易被系统叫回去睡觉。"
                else -> "还有关键权限没开，小狐暂时没法帮你合上屏。"
            }
        }

        // The stored delay is clamped here rather than taken from a guard config, so a stored
        // value above the maximum is shown as the maximum.
        val putDownLockDelayMinutes = settings.putDownLockDelayMinutes.coerceIn(
            GuardSettings.MIN_PUT_DOWN_LOCK_DELAY_MINUTES,
            GuardSettings.MAX_PUT_DOWN_LOCK_DELAY_MINUTES,
        )
        // Each optional hint begins with a space and is empty when its capability is present, so
        // plain concatenation reads correctly.
        val activityDegradeHint = if (!capabilities.activityRecognitionGranted) {
            " 未授权活动识别，当前使用运动信号兜底模式。"
        } else {
            ""
        }
        val batteryHint = if (!capabilities.batteryOptimizationIgnored) {
            " 建议加入省电白名单，后台稳定性会更好。"
        } else {
            ""
        }
        return "小狐正在陪你看着 ${settings.enabledAppIds.size} 个 App，守夜时段是 ${settings.nightWindowPreset.label}。" +
            "如果你把手机放下不动满 ${putDownLockDelayMinutes} 分钟，它会先轻轻提醒你。" +
            activityDegradeHint +
            batteryHint
    }

    /**
     * The `when` has no else branch, so adding a DecisionKind fails to compile until this method
     * and decisionLabel both handle it.
     */
    fun liveStatusText(decision: GuardDecision): String {
        return when (decision.kind) {
            DecisionKind.ACT -> "小狐准备帮你把屏幕合上。"
            DecisionKind.ADVANCE -> "小狐更确定你困啦，进到${stateLabel(decision.state)}。"
            DecisionKind.STAY -> "小狐还在悄悄观察（${stateLabel(decision.state)}）。"
            DecisionKind.CANCEL -> "这轮先放过：${decision.reasonCode}。"
            DecisionKind.RESET -> "重新来过：${decision.reasonCode}。"
        }
    }

    /**
     * This mapping is exhaustive as well, so every new GuardState needs a label here.
     */
    private fun stateLabel(state: GuardState): String {
        return when (state) {
            GuardState.IDLE -> "打盹中"
            GuardState.ARMED -> "守夜待命"
            GuardState.SUSPECT -> "有点像困了"
            GuardState.CONFIRMING -> "再确认一下"
            GuardState.WARNING -> "轻轻提醒"
            GuardState.LOCKED -> "已经合上屏"
            GuardState.NIGHT_ACTIVE -> "夜里守着"
            GuardState.THRESHOLD_REACHED -> "像是到点了"
            GuardState.WARNING_SHEET -> "提醒弹层"
            GuardState.SHIELDED -> "小狐挡住你了"
            GuardState.CANCELLED -> "这轮放过啦"
        }
    }
}
