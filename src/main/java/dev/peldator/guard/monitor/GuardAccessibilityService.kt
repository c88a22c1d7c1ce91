/*
 * Receives accessibility events and forwards them to AccessibilitySignalBus with the package name
 * and the current wall-clock time, split into interaction events and window changes.
 */
package dev.peldator.guard.monitor

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

class GuardAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val safeEvent = event ?: return
        val packageName = safeEvent.packageName?.toString()
        val nowMillis = System.currentTimeMillis()

        // Any other event type is ignored, and a null package name is passed on unchanged rather
        // than dropped.
        when (safeEvent.eventType) {
            AccessibilityEvent.TYPE_VIEW_CLICKED,
            AccessibilityEvent.TYPE_VIEW_LONG_CLICKED,
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED,
            AccessibilityEvent.TYPE_VIEW_SCROLLED,
            AccessibilityEvent.TYPE_TOUCH_INTERACTION_START,
            AccessibilityEvent.TYPE_TOUCH_INTERACTION_END -> {
                AccessibilitySignalBus.onInteractionEvent(packageName, nowMillis)
            }
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
            AccessibilityEvent.TYPE_WINDOWS_CHANGED -> {
                AccessibilitySignalBus.onWindowEvent(packageName, nowMillis)
            }
        }
    }

    /**
     * Nothing to interrupt, so this is a no-op.
     */
    override fun onInterrupt() = Unit
}
