/*
 * Starts NightGuardService in the foreground with its heartbeat intent whenever the heartbeat
 * action arrives; other actions are ignored.
 */
package dev.peldator.guard.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat

class NightGuardHeartbeatReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent yields a null action, which fails the comparison and returns.
        if (intent?.action != "dev.peldator.guard.action.HEARTBEAT") return
        Log.i(TAG, "Heartbeat receiver fired, requesting foreground guard wake-up.")
        // ContextCompat uses startForegroundService on Android 8.0+ and startService before that.
        ContextCompat.startForegroundService(
            context,
            NightGuardService.heartbeatIntent(context),
        )
    }

    private companion object {
        private const val TAG = "PeldaTorGuard"
    }
}
