package dev.peldator.guard.permissions

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import dev.peldator.guard.R
import dev.peldator.guard.lock.PeldaTorAdminReceiver

/**
 * Builds the settings intents the permission guide starts; the direct battery-optimization
 * request may be missing on some devices, so the settings list is offered as its fallback.
 */
object PermissionDeepLinks {
    fun usageAccessIntent(): Intent {
        return Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
    }

    /**
     * The explanation string is shown on the system screen that asks the user to activate the
     * admin.
     */
    fun deviceAdminIntent(context: Context): Intent {
        return Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            .putExtra(
                DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                ComponentName(context, PeldaTorAdminReceiver::class.java),
            )
            .putExtra(
                DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                context.getString(R.string.device_admin_request_explanation),
            )
    }

    /**
     * The package URI names this app, so the system asks about it directly. Starting an intent
     * that no activity handles throws ActivityNotFoundException.
     */
    fun batteryOptimizationIntent(context: Context): Intent {
        return Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"),
        )
    }

    fun batteryOptimizationSettingsIntent(): Intent {
        return Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    }
}
