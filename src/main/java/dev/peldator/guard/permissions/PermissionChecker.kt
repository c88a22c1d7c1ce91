/*
 * Gathers the platform state behind a GuardCapabilitySnapshot. snapshot makes one read per field:
 * three come from the private helpers here, which branch on the SDK level, and the rest from the
 * accessibility checker, the admin lock controller and PowerManager. Nothing is kept between
 * calls, so the guard service can call it on every tick.
 */
package dev.peldator.guard.permissions

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.os.Process
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import dev.peldator.guard.lock.AdminLockController
import dev.peldator.guard.monitor.AccessibilityServiceStateChecker

/**
 * Reads every field from the platform on each call, so a snapshot is only as fresh as the moment
 * it was taken.
 */
object PermissionChecker {
    /**
     * A new AdminLockController is built on each call, and the six reads do not depend on one
     * another, so their order does not matter.
     */
    fun snapshot(context: Context): GuardCapabilitySnapshot {
        return GuardCapabilitySnapshot(
            usageAccessGranted = hasUsageAccess(context),
            activityRecognitionGranted = hasActivityRecognition(context),
            accessibilityServiceEnabled = AccessibilityServiceStateChecker.isEnabled(context),
            deviceAdminGranted = AdminLockController(context).isEnabled(),
            notificationsGranted = hasNotifications(context),
            batteryOptimizationIgnored = context.getSystemService(PowerManager::class.java)
                .isIgnoringBatteryOptimizations(context.packageName),
        )
    }

    private fun hasUsageAccess(context: Context): Boolean {
        val appOps = context.getSystemService(AppOpsManager::class.java)
        // checkOpNoThrow is deprecated from Android Q in favour of unsafeCheckOpNoThrow.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        }
        // Any mode other than MODE_ALLOWED, MODE_DEFAULT included, reads as not granted.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    private fun hasActivityRecognition(context: Context): Boolean {
        // Activity recognition is a runtime permission only from Android Q, so below that it is
        // reported as granted and nextMissingCapability never stops at that step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true
        }
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACTIVITY_RECOGNITION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasNotifications(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13; before that the
        // user's per-app notification switch decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
        // From Android 13 only the permission is checked, and the per-app notification switch is
        // not consulted.
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }
}
