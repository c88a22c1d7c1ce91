/*
 * Checks whether this app's GuardAccessibilityService is enabled in the system secure settings.
 */
package dev.peldator.guard.monitor

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

object AccessibilityServiceStateChecker {
    fun isEnabled(context: Context): Boolean {
        // A missing or unreadable setting counts as 0, meaning accessibility is off.
        val enabled = runCatching {
            Settings.Secure.getInt(context.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED)
        }.getOrDefault(0) == 1
        if (!enabled) {
            return false
        }

        val enabledServices = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ) ?: return false

        val targetServiceName = ComponentName(
            context,
            GuardAccessibilityService::class.java,
        ).flattenToString()

        // The setting is a colon-separated list of flattened component names, matched here
        // ignoring case.
        return enabledServices
            .split(':')
            .any { it.equals(targetServiceName, ignoreCase = true) }
    }
}
