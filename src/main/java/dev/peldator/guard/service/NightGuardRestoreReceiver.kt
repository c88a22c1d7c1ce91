/*
 * Restarts the night guard foreground service after a boot or after this app's package is
 * replaced. onReceive filters the action, then checks the stored user arming flag, then checks the
 * permission snapshot. It starts the service only when both checks pass and logs each skip with
 * the action name.
 */
package dev.peldator.guard.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat

import dev.peldator.guard.data.SharedPreferencesGuardArmingRepository
import dev.peldator.guard.permissions.PermissionChecker

/**
 * 在开机或 App 升级替换后恢复守夜服务。仅当用户上次手动开启且所需权限齐全时才会恢复。
 */
class NightGuardRestoreReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or action ends silently, unlike the later skips, which are logged.
        val action = intent?.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) {
            return
        }
        val repository = SharedPreferencesGuardArmingRepository(context)
        if (!repository.loadArmedByUser()) {
            Log.i(TAG, "Skipping restore on $action: guard not armed by user.")
            return
        }
        val snapshot = PermissionChecker.snapshot(context)
        if (!snapshot.isReadyForNightGuard()) {
            Log.i(
                TAG,
                "Skipping restore on $action: required capabilities not ready (${snapshot.nextMissingCapability()}).",
            )
            return
        }
        Log.i(TAG, "Restoring foreground guard after $action.")
        // ContextCompat chooses startForegroundService on newer platforms, where the started
        // service must promptly call startForeground.
        ContextCompat.startForegroundService(context, NightGuardService.startIntent(context))
    }

    private companion object {
        const val TAG = "PeldaTorGuard"
    }
}
