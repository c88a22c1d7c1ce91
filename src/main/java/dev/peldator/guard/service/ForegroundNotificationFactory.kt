/*
 * Builds the guard's ongoing notifications and registers the two channels they post to.
 * ensureChannel must run before anything is posted, because Android 8.0 and later drops
 * notifications aimed at a channel that does not exist. build always targets the low-importance
 * monitoring channel, and its Warning mode only changes the text, priority and actions.
 * buildWarningFullScreen targets the high-importance warning channel and attaches a full-screen
 * intent. Both builders share one lazily decoded large icon, and the companion holds the channel
 * and notification IDs callers need for posting.
 */
package dev.peldator.guard.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.core.app.NotificationCompat

import dev.peldator.guard.R

class ForegroundNotificationFactory(
    private val context: Context,
) {
    enum class NotificationMode {
        Monitoring,
        Warning,
    }

    /**
     * Safe to call repeatedly: creating a channel whose ID already exists only updates its name
     * and description, so importance and vibration stay as they were first created.
     */
    fun ensureChannel() {
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        val monitoringChannel =
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.guard_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = context.getString(R.string.guard_notification_channel_description)
            }

        notificationManager.createNotificationChannel(monitoringChannel)

        val warningChannel =
            NotificationChannel(
                WARNING_CHANNEL_ID,
                context.getString(R.string.guard_warning_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.guard_warning_channel_description)
                // Warnings respect Do Not Disturb and do not override it.
                setBypassDnd(false)
                enableVibration(true)
            }
        notificationManager.createNotificationChannel(warningChannel)
    }

    /**
     * Even in Warning mode this posts to the low-importance CHANNEL_ID; on Android 8.0+ the
     * channel's importance, not setPriority, decides how intrusive it is.
     */
    fun build(
        statusText: String,
        mode: NotificationMode = NotificationMode.Monitoring,
        recoverPendingIntent: PendingIntent? = null,
        snoozePendingIntent: PendingIntent? = null,
        contentPendingIntent: PendingIntent? = null,
        snoozeAllowed: Boolean = true,
    ): Notification =
        NotificationCompat
            .Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_goodnight_fox)
            .setLargeIcon(largeIconBitmap)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .apply {
                // Exhaustive over NotificationMode, so adding a mode forces a new branch here.
                when (mode) {
                    NotificationMode.Monitoring -> {
                        setContentTitle(context.getString(R.string.guard_notification_title))
                        setContentText(statusText)
                    }

                    NotificationMode.Warning -> {
                        setContentTitle(context.getString(R.string.guard_warning_notification_title))
                        setContentText(statusText)
                        // Raises priority from LOW to DEFAULT, which only affects devices older
                        // than Android 8.0.
                        setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        setCategory(NotificationCompat.CATEGORY_ALARM)
                        setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        recoverPendingIntent?.let { pendingIntent ->
                            addAction(
                                android.R.drawable.ic_menu_view,
                                context.getString(R.string.guard_action_im_awake),
                                pendingIntent,
                            )
                        }
                        // Snooze needs both an intent and permission; for example, a non-null
                        // snoozePendingIntent with snoozeAllowed false shows no snooze button.
                        if (snoozePendingIntent != null && snoozeAllowed) {
                            addAction(
                                android.R.drawable.ic_media_pause,
                                context.getString(R.string.guard_action_snooze),
                                snoozePendingIntent,
                            )
                        }
                        // Only warnings get a tap target; a Monitoring notification has no content
                        // intent.
                        contentPendingIntent?.let(::setContentIntent)
                    }
                }
            }.build()

    /**
     * The same fullScreenPendingIntent serves both as the full-screen launch and as the tap
     * target. Action buttons follow the same rules as Warning mode in build.
     */
    fun buildWarningFullScreen(
        statusText: String,
        fullScreenPendingIntent: PendingIntent,
        recoverPendingIntent: PendingIntent? = null,
        snoozePendingIntent: PendingIntent? = null,
        snoozeAllowed: Boolean = true,
    ): Notification =
        NotificationCompat
            .Builder(context, WARNING_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_goodnight_fox)
            .setLargeIcon(largeIconBitmap)
            .setContentTitle(context.getString(R.string.guard_warning_notification_title))
            .setContentText(statusText)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setContentIntent(fullScreenPendingIntent)
            .apply {
                recoverPendingIntent?.let { pendingIntent ->
                    addAction(
                        android.R.drawable.ic_menu_view,
                        context.getString(R.string.guard_action_im_awake),
                        pendingIntent,
                    )
                }
                if (snoozePendingIntent != null && snoozeAllowed) {
                    addAction(
                        android.R.drawable.ic_media_pause,
                        context.getString(R.string.guard_action_snooze),
                        snoozePendingIntent,
                    )
                }
            }.build()

    /**
     * Decoded on first use and then reused for every notification from this instance; NONE skips
     * locking, so concurrent first access from two threads could decode twice.
     */
    private val largeIconBitmap: Bitmap by lazy(LazyThreadSafetyMode.NONE) {
        BitmapFactory.decodeResource(context.resources, R.mipmap.brand_icon)
    }

    companion object {
        const val CHANNEL_ID = "night_guard"
        /**
         * The two notification IDs differ, so posting a warning does not replace the monitoring
         * notification, and each can be updated or cancelled on its own.
         */
        const val NOTIFICATION_ID = 1001
        const val WARNING_CHANNEL_ID = "night_guard_warning"
        const val WARNING_NOTIFICATION_ID = 1002
    }
}
