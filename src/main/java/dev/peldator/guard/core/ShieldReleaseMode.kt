package dev.peldator.guard.core

/**
 * 屏蔽被触发后用户解放屏蔽所需的交互仪式强度。
 *
 * 三档对应 [IntensityLevel]：
 *  - LIGHT_TOUCH → 轻点一下；
 *  - LONG_PRESS_3S → 按住 3 秒；
 *  - SETTINGS_ONLY → 只能去设置里改。
 */
enum class ShieldReleaseMode(val displayName: String) {
    /**
     * displayName is the text shown to the user, not an identifier.
     */
    LIGHT_TOUCH("轻轻点一下"),
    LONG_PRESS_3S("按住 3 秒"),
    SETTINGS_ONLY("去设置里改"),
}
