/*
 * Accessibility-based locking always reports itself unavailable, with a fixed status text.
 */
package dev.peldator.guard.lock

class AccessibilityLockFallback {
    fun isAvailable(): Boolean = false

    fun statusText(): String {
        return "可选插件，默认版本不启用。"
    }
}
