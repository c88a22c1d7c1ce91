/*
 * Tracks whether the user is still or moving from Google Play services activity transitions,
 * delivered as broadcasts to a receiver registered at runtime. start checks the permission,
 * registers the receiver, then requests updates; the success callback marks the subscription only
 * if the receiver is still registered, and stop undoes both. Each transition overwrites a volatile
 * state and timestamp, which latestObservation reports only while under two minutes old.
 */
package dev.peldator.guard.monitor

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import dev.peldator.guard.core.ActivityState

class TransitionActivityStateMonitor(
    context: Context
) : ActivityStateMonitor {
    private val appContext = context.applicationContext
    private val recognitionClient = ActivityRecognition.getClient(appContext)
    /**
     * Enter and exit are requested for STILL, WALKING, ON_FOOT and RUNNING, but only enter for
     * ON_BICYCLE and IN_VEHICLE, so leaving those produces no event and their state lasts until
     * another transition or the freshness window lapses.
     */
    private val transitionsRequest = ActivityTransitionRequest(
        listOf(
            transition(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_ENTER),
            transition(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_EXIT),
            transition(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER),
            transition(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_EXIT),
            transition(DetectedActivity.ON_FOOT, ActivityTransition.ACTIVITY_TRANSITION_ENTER),
            transition(DetectedActivity.ON_FOOT, ActivityTransition.ACTIVITY_TRANSITION_EXIT),
            transition(DetectedActivity.RUNNING, ActivityTransition.ACTIVITY_TRANSITION_ENTER),
            transition(DetectedActivity.RUNNING, ActivityTransition.ACTIVITY_TRANSITION_EXIT),
            transition(DetectedActivity.ON_BICYCLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER),
            transition(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER)
        )
    )
    /**
     * The explicit package and the action matching the receiver's filter keep the broadcast within
     * this app.
     */
    private val transitionIntent = Intent(ACTION_ACTIVITY_TRANSITION).setPackage(appContext.packageName)
    /**
     * The fixed request code with the same intent identifies this PendingIntent, which the request
     * and every removal must pass.
     */
    private val transitionPendingIntent = PendingIntent.getBroadcast(
        appContext,
        REQUEST_CODE_ACTIVITY_TRANSITION,
        transitionIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    /**
     * receiverRegistered guards against registering or unregistering twice; transitionsSubscribed
     * becomes true only in the request's success callback.
     */
    private var receiverRegistered = false
    private var transitionsSubscribed = false
    /**
     * Volatile because onReceive writes these values while latestObservation may read them from
     * another thread.
     */
    @Volatile
    private var latestState: ActivityState = ActivityState.UNKNOWN
    @Volatile
    private var stateUpdatedAtMillis: Long = 0L
    private val transitionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val safeIntent = intent ?: return
            if (!ActivityTransitionResult.hasResult(safeIntent)) return
            val result = ActivityTransitionResult.extractResult(safeIntent) ?: return
            result.transitionEvents.forEach { event ->
                consumeTransition(event)
            }
        }
    }

    override fun start() {
        // Returns early once subscribed; without the permission, start does nothing and
        // observations stay UNKNOWN.
        if (transitionsSubscribed) return
        if (!hasActivityRecognitionPermission()) {
            return
        }

        // The receiver is registered before requesting, so the success callback finds it
        // registered unless stop ran meanwhile.
        registerReceiverIfNeeded()
        requestTransitions()
    }

    override fun stop() {
        if (transitionsSubscribed) {
            recognitionClient.removeActivityTransitionUpdates(transitionPendingIntent)
        }
        // The state and timestamp are kept, so a restart within two minutes can still report the
        // previous state.
        transitionsSubscribed = false
        unregisterReceiverIfNeeded()
    }

    override fun latestObservation(): ActivityStateObservation {
        val now = System.currentTimeMillis()
        // For example, with an update at 1,000,000 ms, a call at 1,120,000 is still fresh
        // (difference 120,000 equals the window), while one at 1,120,001 returns UNKNOWN.
        val isFresh = stateUpdatedAtMillis != 0L && now - stateUpdatedAtMillis <= STATE_FRESHNESS_WINDOW_MS
        return ActivityStateObservation(
            state = if (isFresh) latestState else ActivityState.UNKNOWN
        )
    }

    private fun requestTransitions() {
        recognitionClient.requestActivityTransitionUpdates(transitionsRequest, transitionPendingIntent)
            .addOnSuccessListener {
                // A stop while the request was pending has already unregistered the receiver, so
                // the late subscription is removed instead of blocking the next start.
                if (receiverRegistered) {
                    transitionsSubscribed = true
                } else {
                    recognitionClient.removeActivityTransitionUpdates(transitionPendingIntent)
                }
            }
            .addOnFailureListener {
                // On failure the receiver is released too, so the next start registers it and
                // requests again.
                transitionsSubscribed = false
                unregisterReceiverIfNeeded()
            }
    }

    private fun consumeTransition(event: ActivityTransitionEvent) {
        // Activity types not in the request are ignored, and a transition type other than enter or
        // exit returns without touching the timestamp.
        when (event.activityType) {
            DetectedActivity.STILL -> {
                latestState = when (event.transitionType) {
                    ActivityTransition.ACTIVITY_TRANSITION_ENTER -> ActivityState.STILL
                    // Exit still refreshes the timestamp, giving a fresh UNKNOWN rather than
                    // keeping STILL.
                    ActivityTransition.ACTIVITY_TRANSITION_EXIT -> ActivityState.UNKNOWN
                    else -> return
                }
                stateUpdatedAtMillis = System.currentTimeMillis()
            }

            DetectedActivity.ON_FOOT,
            DetectedActivity.WALKING,
            DetectedActivity.RUNNING,
            DetectedActivity.IN_VEHICLE,
            DetectedActivity.ON_BICYCLE -> {
                latestState = when (event.transitionType) {
                    ActivityTransition.ACTIVITY_TRANSITION_ENTER -> ActivityState.WALKING
                    ActivityTransition.ACTIVITY_TRANSITION_EXIT -> ActivityState.UNKNOWN
                    else -> return
                }
                stateUpdatedAtMillis = System.currentTimeMillis()
            }
        }
    }

    private fun hasActivityRecognitionPermission(): Boolean {
        // ACTIVITY_RECOGNITION is a runtime permission only from Android 10, so earlier versions
        // count as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true
        }

        return ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACTIVITY_RECOGNITION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun registerReceiverIfNeeded() {
        if (receiverRegistered) return

        val filter = IntentFilter(ACTION_ACTIVITY_TRANSITION)
        // From Android 13 a runtime receiver must say whether it is exported; this one is not
        // exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(
                transitionReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            @Suppress("DEPRECATION")
            appContext.registerReceiver(transitionReceiver, filter)
        }
        receiverRegistered = true
    }

    private fun unregisterReceiverIfNeeded() {
        if (!receiverRegistered) return

        // The flag check matters because unregistering a receiver that is not registered throws.
        appContext.unregisterReceiver(transitionReceiver)
        receiverRegistered = false
    }

    private fun transition(activityType: Int, transitionType: Int): ActivityTransition {
        return ActivityTransition.Builder()
            .setActivityType(activityType)
            .setActivityTransition(transitionType)
            .build()
    }

    private companion object {
        const val ACTION_ACTIVITY_TRANSITION = "dev.peldator.guard.ACTION_ACTIVITY_TRANSITION"
        const val REQUEST_CODE_ACTIVITY_TRANSITION = 2001
        const val STATE_FRESHNESS_WINDOW_MS = 2 * 60_000L
    }
}
