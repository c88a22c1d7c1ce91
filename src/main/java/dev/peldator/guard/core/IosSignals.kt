package dev.peldator.guard.core

import java.time.LocalTime

/**
 * iPhone 端用于决策的运行时信号快照（iOS Signals）。
 *
 * - warningShown / warningExpired：警告页的状态；
 * - userSelectedSnooze / userExitedApp：用户在警告页上的选择。
 */
data class IosSignals(
    val now: LocalTime,
    /** 当前前台 app 标识，可为 null。 */
    val currentApp: String?,
    /** 连续使用秒数。 */
    val continuousUsageSeconds: Int,
    val warningShown: Boolean,
    val warningExpired: Boolean,
    val userSelectedSnooze: Boolean,
    val userExitedApp: Boolean,
)
