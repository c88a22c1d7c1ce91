package dev.peldator.guard.core

/**
 * 强度档位的 UI 决策单元 (UI Decision Unit)。
 *
 * 一档决定去不去倒数 (warningRounds)、肯不肯多放一次行 (maxSnoozeCount)、
 * 行放几分钟 (snoozeMinutes)、解放按钮用什么交互 (releaseMode)。
 *
 * 数值镜像：
 *   LIGHT:    warning=1, snooze=1, minutes=3, release=LIGHT_TOUCH
 *   STANDARD: warning=2, snooze=3, minutes=3, release=LONG_PRESS_3S
 *   STRICT:   warning=0, snooze=0, minutes=3, release=SETTINGS_ONLY
 */
data class IntensityUiPolicy(
    /** 倒数次数。0 = 跳过倒数。 */
    val warningRounds: Int,
    /** 可触发的行放次数上限。0 = STRICT 档不给行放。 */
    val maxSnoozeCount: Int,
    /** 行放分钟数。 */
    val snoozeMinutes: Int,
    /** 解放屏蔽所需的交互仪式。 */
    val releaseMode: ShieldReleaseMode,
    /** STRICT/STANDARD/LIGHT。 */
    val tierTag: String,
    /** 选档时的一句说明。 */
    val oneLiner: String,
) {
    /** 是否允许行放（STRICT 不允许）。 */
    val allowsSnooze: Boolean get() = maxSnoozeCount > 0

    /** 是否显示冷却页（STRICT 跳过）。 */
    val showsCooldownScreen: Boolean get() = maxSnoozeCount > 0 && warningRounds > 0

    /** 是否完全跳过倒数（只 STRICT）。 */
    val skipsWarningFlow: Boolean get() = warningRounds == 0

    /**
     * These are shared single instances, so of() returns the same object for a level on every
     * call.
     */
    companion object {
        private val LIGHT = IntensityUiPolicy(
            warningRounds = 1,
            maxSnoozeCount = 1,
            snoozeMinutes = 3,
            releaseMode = ShieldReleaseMode.LIGHT_TOUCH,
            tierTag = "LIGHT",
            oneLiner = "先轻轻叫你一次，剩下的你自己拿主意。",
        )
        /**
         * Both warningRounds and maxSnoozeCount are above zero, so this tier shows the cooldown
         * screen.
         */
        private val STANDARD = IntensityUiPolicy(
            warningRounds = 2,
            maxSnoozeCount = 3,
            snoozeMinutes = 3,
            releaseMode = ShieldReleaseMode.LONG_PRESS_3S,
            tierTag = "STANDARD",
            oneLiner = "会先劝两轮，再帮你把手机收个尾。",
        )
        /**
         * With warningRounds and maxSnoozeCount at 0, allowsSnooze and showsCooldownScreen are
         * false and skipsWarningFlow is true. snoozeMinutes is still set even though no snooze is
         * allowed.
         */
        private val STRICT = IntensityUiPolicy(
            warningRounds = 0,
            maxSnoozeCount = 0,
            snoozeMinutes = 3,
            releaseMode = ShieldReleaseMode.SETTINGS_ONLY,
            tierTag = "STRICT",
            oneLiner = "一到点就收手机，今晚不让赖床。",
        )

        /** 与 [IntensityLevel] 一一对应的工厂，避免散落 when。 */
        fun of(level: IntensityLevel): IntensityUiPolicy = when (level) {
            IntensityLevel.LIGHT -> LIGHT
            IntensityLevel.STANDARD -> STANDARD
            IntensityLevel.STRICT -> STRICT
        }
    }
}
