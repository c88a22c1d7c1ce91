/*
 * Turns debug broadcasts into NightGuardService start intents, but only in debug builds. Each
 * known action maps to one of the service's intent factories. Unknown actions end the method
 * without starting anything. ARM tries a plain service start first and falls back to a foreground
 * start. Every other action goes straight to a foreground start. Any failure while forwarding is
 * logged instead of thrown.
 */
package dev.peldator.guard.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import dev.peldator.guard.BuildConfig

class NightGuardDebugActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Release builds log and stop here, so these broadcasts cannot drive the service there.
        if (!BuildConfig.DEBUG) {
            Log.w(TAG, "Ignoring debug action in non-debug build.")
            return
        }

        // An unmatched action yields null and returns early.
        val forwardedIntent =
            when (intent.action) {
                ACTION_DEBUG_SKIP_TONIGHT -> NightGuardService.skipTonightIntent(context)
                ACTION_DEBUG_SNOOZE -> NightGuardService.snoozeIntent(context)
                ACTION_DEBUG_ACCEPT_LOCK -> NightGuardService.acceptLockIntent(context)
                ACTION_DEBUG_ARM -> NightGuardService.startIntent(context)
                ACTION_DEBUG_STOP -> NightGuardService.stopIntent(context)
                else -> null
            } ?: return

        // Wraps both start paths, including the fallback, so an exception from either is logged
        // rather than crashing the receiver.
        runCatching {
            // ARM is first sent with startService; if the system refuses that with an
            // IllegalStateException, it falls back to startForegroundService.
            if (intent.action == ACTION_DEBUG_ARM) {
                try {
                    context.startService(forwardedIntent)
                } catch (error: IllegalStateException) {
                    Log.i(TAG, "startService refused ARM (service cold?): ${error.message}; falling back to startForegroundService.")
                    context.startForegroundService(forwardedIntent)
                }
            } else {
                // A foreground start obliges the service to call startForeground shortly after it
                // starts.
                context.startForegroundService(forwardedIntent)
            }
        }.onFailure {
            Log.w(TAG, "Failed to forward debug action=${intent.action}", it)
        }
    }

    companion object {
        const val ACTION_DEBUG_ARM = "dev.peldator.guard.debug.ARM"
        const val ACTION_DEBUG_STOP = "dev.peldator.guard.debug.STOP"
        const val ACTION_DEBUG_SKIP_TONIGHT = "dev.peldator.guard.debug.SKIP_TONIGHT"
        const val ACTION_DEBUG_SNOOZE = "dev.peldator.guard.debug.SNOOZE"
        const val ACTION_DEBUG_ACCEPT_LOCK = "dev.peldator.guard.debug.ACCEPT_LOCK"

        private const val TAG = "PeldaTorGuard"
    }
}
