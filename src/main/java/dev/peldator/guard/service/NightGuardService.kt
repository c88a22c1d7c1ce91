package dev.peldator.guard.service

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import dev.peldator.guard.AppVisibilityState
import dev.peldator.guard.core.ActivityState
import dev.peldator.guard.core.AndroidGuardEngine
import dev.peldator.guard.core.AndroidSignals
import dev.peldator.guard.core.GuardAction
import dev.peldator.guard.core.GuardState
import dev.peldator.guard.core.IntensityLevel
import dev.peldator.guard.core.IntensityUiPolicy
import dev.peldator.guard.data.GuardRuntimeEvent
import dev.peldator.guard.data.GuardRuntimeSnapshot
import dev.peldator.guard.data.SharedPreferencesGuardRuntimeRepository
import dev.peldator.guard.data.SharedPreferencesGuardSettingsRepository
import dev.peldator.guard.data.ShortVideoAppPreset
import dev.peldator.guard.lock.AdminLockController
import dev.peldator.guard.monitor.AccelerometerMotionSignalMonitor
import dev.peldator.guard.monitor.AccessibilityServiceSignalMonitor
import dev.peldator.guard.monitor.ActivityStateMonitor
import dev.peldator.guard.monitor.ForegroundAppObservation
import dev.peldator.guard.monitor.ForegroundObservationSource
import dev.peldator.guard.monitor.ForegroundRetentionHint
import dev.peldator.guard.monitor.PlaceholderAccessibilitySignalMonitor
import dev.peldator.guard.monitor.PlaceholderActivityStateMonitor
import dev.peldator.guard.monitor.PlaceholderUsageAccessMonitor
import dev.peldator.guard.monitor.TransitionActivityStateMonitor
import dev.peldator.guard.monitor.UsageAccessMonitor
import dev.peldator.guard.monitor.UsageStatsUsageAccessMonitor
import dev.peldator.guard.permissions.PermissionChecker
import dev.peldator.guard.ui.WarningCountdownActivity

import java.time.Duration
import java.time.LocalTime

/**
 * Foreground guard loop. Every command but stop keeps one tick posted on the main looper, repeated
 * every confirmWindowSeconds: it reads settings and monitors, asks AndroidGuardEngine for a
 * decision, acts on it and records it. Rounds, countdown, snoozes and quiet time live only in this
 * instance, so a restarted service begins a fresh round.
 */
class NightGuardService : Service() {
    /**
     * Ticks and commands all run on the main looper, so the round fields below are only touched
     * from one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val tickRunnable = Runnable { tick() }
    private val engine = AndroidGuardEngine()
    private val orchestrator = NightGuardOrchestrator()
    private val notifications by lazy { ForegroundNotificationFactory(this) }
    private val notificationManager by lazy { getSystemService(NotificationManager::class.java) }
    private val runtimeRepository by lazy { SharedPreferencesGuardRuntimeRepository(this) }
    // Kept for the service's life, since it carries its event scan and usage totals between ticks.
    private val usageMonitor by lazy { UsageStatsUsageAccessMonitor(this) }
    private val motionMonitor by lazy { AccelerometerMotionSignalMonitor(this) }
    /**
     * Chosen once, on first use in onCreate. A permission granted later takes effect only when the
     * service is created again.
     */
    private val activityMonitor: ActivityStateMonitor by lazy {
        if (PermissionChecker.snapshot(this).activityRecognitionGranted) {
            TransitionActivityStateMonitor(this)
        } else {
            PlaceholderActivityStateMonitor()
        }
    }

    // Times below are SystemClock.elapsedRealtime() values; a warningDeadline of 0 means no
    // countdown, a null compatSessionStartedAt means a normal session.
    private var compatSessionStartedAt: Long? = null
    private var confirmationRound = 0
    private var warningDeadline = 0L
    /**
     * Starts at creation, so inactivity counts from service start until the first motion or
     * interaction.
     */
    private var stillSince = SystemClock.elapsedRealtime()
    private var quietUntil = 0L
    private var snoozesTaken = 0
    // User actions copy the last tick's event, so their record carries that tick's signals.
    private var lastEvent = GuardRuntimeEvent(
        updatedAtMillis = 0L,
        statusText = "",
        foregroundApp = null,
        inactiveDurationSeconds = 0,
        foregroundObservationSource = ForegroundObservationSource.NONE,
        foregroundObservationConfidence = 0.0,
        foregroundObservationTrusted = false,
        activityState = ActivityState.UNKNOWN,
        batteryPercent = 0,
        confirmationRounds = 0,
        decisionKind = null,
        decisionState = null,
        reasonCode = null,
        warningRemainingSeconds = null,
    )

    override fun onCreate() {
        super.onCreate()
        // Monitors start before the first tick so they have readings to give; onDestroy stops
        // them.
        motionMonitor.start()
        activityMonitor.start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "Guard command ${intent?.action}.")
        // Every action goes foreground first: callers use startForegroundService, which fails
        // unless startForeground follows, even when the service is about to stop.
        notifications.ensureChannel()
        startForeground(
            ForegroundNotificationFactory.NOTIFICATION_ID,
            notifications.build(lastEvent.statusText.ifBlank { "小狐上岗啦，正在悄悄观察。" }),
        )
        // A null action, as on a sticky restart, and ACTION_HEARTBEAT match no branch: they only
        // re-arm the heartbeat and the tick.
        when (intent?.action) {
            ACTION_STOP -> {
                handler.removeCallbacks(tickRunnable)
                // Cancels through a PendingIntent built exactly as when the alarm was set, so the
                // two match.
                getSystemService(AlarmManager::class.java).cancel(heartbeatPendingIntent())
                notificationManager.cancel(ForegroundNotificationFactory.WARNING_NOTIFICATION_ID)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_START -> compatSessionStartedAt = null
            ACTION_COMPAT_SESSION -> compatSessionStartedAt = SystemClock.elapsedRealtime()
            ACTION_SNOOZE -> snooze()
            ACTION_SKIP_TONIGHT -> skipTonight()
            // The round ends after the lock request, so the next tick starts again from round 0.
            ACTION_ACCEPT_LOCK -> {
                AdminLockController(this).lockNow()
                endRound("accept_lock", "好的，小狐这就帮你合上屏。")
            }
        }
        // Inexact, so no exact-alarm permission is needed; the receiver starts this service again if
        // it was killed, and each start pushes the next heartbeat further out.
        getSystemService(AlarmManager::class.java).setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + HEARTBEAT_INTERVAL_MS,
            heartbeatPendingIntent(),
        )
        // Re-posting keeps exactly one tick pending, so repeated starts and heartbeats never
        // stack loops.
        handler.removeCallbacks(tickRunnable)
        // Posted, not run inline, so the tick runs after this command and sees any snooze or skip
        // it just set.
        handler.post(tickRunnable)
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tickRunnable)
        motionMonitor.stop()
        activityMonitor.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun tick() {
        val settings = SharedPreferencesGuardSettingsRepository(this).load()
        val config = settings.toGuardConfig()
        // Rescheduled before any early return, so quiet ticks keep the loop alive. Settings are
        // read each tick, so a new window applies from the next tick; 30 s gives 30_000 ms.
        handler.postDelayed(tickRunnable, config.confirmWindowSeconds * 1000L)
        val now = SystemClock.elapsedRealtime()
        // While snoozed or skipped nothing is evaluated and the stillness timer keeps restarting,
        // so the round starts over when the quiet time ends.
        if (now < quietUntil) {
            stillSince = now
            return
        }

        // Read every tick, so a grant or a revocation changes the monitors used without restarting
        // the service.
        val capabilities = PermissionChecker.snapshot(this)
        val selectedApps = ShortVideoAppPreset.expandSelectedPackages(settings.enabledAppIds)
        val accessibility = if (capabilities.accessibilityServiceEnabled) {
            AccessibilityServiceSignalMonitor(this)
        } else {
            PlaceholderAccessibilitySignalMonitor()
        }.latestObservation(selectedApps)
        val usage: UsageAccessMonitor = if (capabilities.usageAccessGranted) usageMonitor else PlaceholderUsageAccessMonitor()
        val sessionStartedAt = compatSessionStartedAt
        val observation = when {
            // The duration counts from the session's start, so a session started 90 s ago gives
            // 90. The first selected app stands in, else the preset's package.
            sessionStartedAt != null -> ForegroundAppObservation(
                packageName = settings.enabledAppIds.firstOrNull() ?: ShortVideoAppPreset.DOUYIN.packageName,
                durationSeconds = ((now - sessionStartedAt) / 1000L).toInt(),
                source = ForegroundObservationSource.MANUAL_SESSION,
                // The user started the session by hand, so it clears the 0.85 manual-session bar.
                confidenceScore = 0.9,
            )
            accessibility.foregroundPackage != null -> ForegroundAppObservation(
                packageName = accessibility.foregroundPackage,
                durationSeconds = accessibility.foregroundDurationSeconds,
                source = ForegroundObservationSource.ACCESSIBILITY_EVENT,
                confidenceScore = 1.0,
            )
            else -> {
                // When the live query misses, the monitor's cached hints from earlier queries stand
                // in; an untrusted live observation is kept only when neither hint is trusted.
                val live = usage.latestObservation(selectedApps)
                listOf(
                    live,
                    cachedObservation(usage.latestForegroundHint(), ForegroundObservationSource.CACHED_RECENT, selectedApps),
                    cachedObservation(usage.latestRetentionHint(), ForegroundObservationSource.CACHED_USAGE_HINT, selectedApps),
                ).firstOrNull { it?.isTrusted() == true } ?: live
            }
        }
        // GuardConfig holds main packages, so an alias is reported as its preset's main package.
        val foregroundApp = observation.packageName
            ?.takeIf { observation.isTrusted() }
            ?.let(ShortVideoAppPreset::canonicalPackageOf)

        val motion = motionMonitor.latestObservation()
        val activity = activityMonitor.latestObservation()
        // Having this app's main screen open counts as interaction, so it keeps restarting
        // stillness.
        val interaction = accessibility.hasRecentInteraction || AppVisibilityState.isMainActivityVisible()
        // Stillness restarts on the engine's own bars for low motion (0.25) and a stable pose
        // (0.20), and on any interaction.
        if (motion.motionScore >= 0.25 || motion.poseDeltaScore >= 0.20 || interaction) {
            stillSince = now
        }
        val signals = AndroidSignals(
            now = LocalTime.now(),
            foregroundApp = foregroundApp,
            foregroundDurationSeconds = observation.durationSeconds,
            inactiveDurationSeconds = ((now - stillSince) / 1000L).toInt(),
            activityState = activity.state,
            motionScore = motion.motionScore,
            poseDeltaScore = motion.poseDeltaScore,
            batteryPercent = getSystemService(BatteryManager::class.java)
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
            userInteractionDetected = interaction,
            sleepConfidenceScore = motion.flatnessScore,
            confirmationRound = confirmationRound,
            warningCountdownElapsed = warningDeadline != 0L && now >= warningDeadline,
        )
        val decision = engine.evaluate(config, signals)
        val statusText = orchestrator.liveStatusText(decision)

        when (decision.state) {
            // Counts consecutive CONFIRMING ticks; any state but WARNING clears it through
            // clearRound.
            GuardState.CONFIRMING -> confirmationRound += 1
            // The countdown starts once per round; later WARNING ticks only wait for it.
            GuardState.WARNING -> if (warningDeadline == 0L) {
                // With preActionWarningSeconds 10 at elapsed 1_000_000, the deadline is 1_010_000.
                warningDeadline = now + config.preActionWarningSeconds * 1000L
                postWarning(settings.intensityLevel, config.preActionWarningSeconds, statusText)
            }
            // STAY, RESET, CANCEL and ACT all end the round: a STAY means stillness or the score
            // fell back, and a kept countdown would then lock without a fresh warning.
            else -> {
                // lockNow returns false when device admin is not active; the round is cleared
                // either way.
                if (decision.action == GuardAction.LOCK_SCREEN && !AdminLockController(this).lockNow()) {
                    Log.w(TAG, "Lock decision skipped: device admin is not active.")
                }
                // Snoozes are counted per night, so leaving the window gives them back.
                if (decision.reasonCode == "outside_night_window") {
                    snoozesTaken = 0
                }
                clearRound()
            }
        }

        // Truncated toward zero, so 9_500 ms left reads 9. Null once clearRound has run this tick.
        val warningRemainingSeconds = if (warningDeadline == 0L) null else ((warningDeadline - now) / 1000L).toInt()
        val updatedAtMillis = System.currentTimeMillis()
        // Records the raw observed package, even when it is untrusted or an alias, not the
        // canonical one given to the engine.
        runtimeRepository.save(
            GuardRuntimeSnapshot(
                updatedAtMillis = updatedAtMillis,
                statusText = statusText,
                foregroundApp = observation.packageName,
                foregroundDurationSeconds = observation.durationSeconds,
                inactiveDurationSeconds = signals.inactiveDurationSeconds,
                foregroundObservationSource = observation.source,
                foregroundObservationConfidence = observation.confidenceScore,
                foregroundObservationTrusted = observation.isTrusted(),
                activityState = activity.state,
                motionScore = motion.motionScore,
                poseDeltaScore = motion.poseDeltaScore,
                batteryPercent = signals.batteryPercent,
                confirmationRounds = confirmationRound,
                warningRemainingSeconds = warningRemainingSeconds,
                decisionKind = decision.kind,
                decisionState = decision.state,
                reasonCode = decision.reasonCode,
                reasons = decision.reasons,
            ),
        )
        lastEvent = GuardRuntimeEvent(
            updatedAtMillis = updatedAtMillis,
            statusText = statusText,
            foregroundApp = observation.packageName,
            inactiveDurationSeconds = signals.inactiveDurationSeconds,
            foregroundObservationSource = observation.source,
            foregroundObservationConfidence = observation.confidenceScore,
            foregroundObservationTrusted = observation.isTrusted(),
            activityState = activity.state,
            batteryPercent = signals.batteryPercent,
            confirmationRounds = confirmationRound,
            decisionKind = decision.kind,
            decisionState = decision.state,
            reasonCode = decision.reasonCode,
            warningRemainingSeconds = warningRemainingSeconds,
        )
        runtimeRepository.appendEvent(lastEvent)
        notificationManager.notify(ForegroundNotificationFactory.NOTIFICATION_ID, notifications.build(statusText))
    }

    private fun cachedObservation(
        hint: ForegroundRetentionHint?,
        source: ForegroundObservationSource,
        selectedApps: Set<String>,
    ): ForegroundAppObservation? {
        // A missing hint, or one for an app outside the current selection, yields null and is
        // skipped.
        val packageName = hint?.packageName?.takeIf { it in selectedApps } ?: return null
        return ForegroundAppObservation(
            packageName = packageName,
            durationSeconds = 0,
            source = source,
            // Falls from 1.0 by 0.2 per 15 s of age, so a hint older than 15 s misses the 0.8 bar.
            confidenceScore = (1.0 - hint.ageMillis / 75_000.0).coerceIn(0.0, 1.0),
        )
    }

    /**
     * Shows the full-screen countdown. Whether it offers snooze is decided once, when the round's
     * countdown starts.
     */
    private fun postWarning(level: IntensityLevel, warningSeconds: Int, statusText: String) {
        // The activity counts down against the wall clock, so its deadline is a wall-clock time.
        val warningIntent = Intent(this, WarningCountdownActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(WarningCountdownActivity.EXTRA_TIER, level.ordinal)
            .putExtra(WarningCountdownActivity.EXTRA_DEADLINE_MILLIS, System.currentTimeMillis() + warningSeconds * 1000L)
        // Both service PendingIntents use request code 0. Their different actions keep them apart,
        // so FLAG_UPDATE_CURRENT never makes one overwrite the other.
        notificationManager.notify(
            ForegroundNotificationFactory.WARNING_NOTIFICATION_ID,
            notifications.buildWarningFullScreen(
                statusText = statusText,
                fullScreenPendingIntent = PendingIntent.getActivity(this, 0, warningIntent, PENDING_FLAGS),
                // "我醒着" lets the user off for the rest of the night.
                recoverPendingIntent = PendingIntent.getService(this, 0, skipTonightIntent(this), PENDING_FLAGS),
                snoozePendingIntent = PendingIntent.getService(this, 0, snoozeIntent(this), PENDING_FLAGS),
                snoozeAllowed = snoozeAllowed(IntensityUiPolicy.of(level)),
            ),
        )
    }

    private fun snoozeAllowed(policy: IntensityUiPolicy): Boolean {
        // With maxSnoozeCount 2, snoozing is allowed while 0 or 1 have been taken.
        return policy.allowsSnooze && snoozesTaken < policy.maxSnoozeCount
    }

    /**
     * Checked again because the tier may have changed since the warning was shown. A refused
     * snooze leaves the round and its countdown running.
     */
    private fun snooze() {
        val policy = IntensityUiPolicy.of(SharedPreferencesGuardSettingsRepository(this).load().intensityLevel)
        if (!snoozeAllowed(policy)) {
            Log.w(TAG, "Snooze refused: ${policy.tierTag} allows ${policy.maxSnoozeCount}, $snoozesTaken taken.")
            return
        }
        snoozesTaken += 1
        // With snoozeMinutes 10, that is 600_000 ms of quiet on the elapsed clock.
        quietUntil = SystemClock.elapsedRealtime() + policy.snoozeMinutes * 60_000L
        endRound("snooze", "再刷 ${policy.snoozeMinutes} 分钟，之后小狐重新观察。")
    }

    private fun skipTonight() {
        val windowEnd = SharedPreferencesGuardSettingsRepository(this).load()
            .nightWindowPreset.toNightWindow().end.toLocalTime()
        // The window ends the next time the clock reaches its end; an end at or before now is
        // tomorrow's.
        var untilEnd = Duration.between(LocalTime.now(), windowEnd)
        // At 23:30 with an end of 06:00 the difference is -17.5 h and becomes 6.5 h. An end equal
        // to now gives 24 h.
        if (untilEnd <= Duration.ZERO) {
            untilEnd = untilEnd.plusDays(1)
        }
        // Kept on the elapsed clock, so a later change to the wall clock neither shortens nor
        // stretches the quiet time.
        quietUntil = SystemClock.elapsedRealtime() + untilEnd.toMillis()
        endRound("skip_tonight", "今晚先放过你，守夜时段结束前小狐不再打扰。")
    }

    /**
     * Ends the round on a user action and logs it with the last tick's signals and a round count
     * of 0.
     */
    private fun endRound(reasonCode: String, statusText: String) {
        clearRound()
        runtimeRepository.appendEvent(
            lastEvent.copy(
                updatedAtMillis = System.currentTimeMillis(),
                statusText = statusText,
                confirmationRounds = 0,
                decisionKind = null,
                decisionState = null,
                reasonCode = reasonCode,
                warningRemainingSeconds = null,
            ),
        )
        notificationManager.notify(ForegroundNotificationFactory.NOTIFICATION_ID, notifications.build(statusText))
    }

    /**
     * Leaves snoozesTaken and quietUntil alone; only the round, its countdown and the warning are
     * dropped.
     */
    private fun clearRound() {
        confirmationRound = 0
        warningDeadline = 0L
        notificationManager.cancel(ForegroundNotificationFactory.WARNING_NOTIFICATION_ID)
    }

    /**
     * Built identically on every call, so each new alarm replaces the pending one and the cancel
     * in ACTION_STOP matches it.
     */
    private fun heartbeatPendingIntent(): PendingIntent {
        val heartbeat = Intent(ACTION_HEARTBEAT).setClass(this, NightGuardHeartbeatReceiver::class.java)
        return PendingIntent.getBroadcast(this, 0, heartbeat, PENDING_FLAGS)
    }

    companion object {
        private const val TAG = "PeldaTorGuard"
        private const val ACTION_START = "dev.peldator.guard.action.START"
        private const val ACTION_COMPAT_SESSION = "dev.peldator.guard.action.COMPAT_SESSION"
        private const val ACTION_STOP = "dev.peldator.guard.action.STOP"
        /**
         * Also the action of the alarm broadcast that NightGuardHeartbeatReceiver listens for.
         */
        private const val ACTION_HEARTBEAT = "dev.peldator.guard.action.HEARTBEAT"
        private const val ACTION_SNOOZE = "dev.peldator.guard.action.SNOOZE"
        private const val ACTION_SKIP_TONIGHT = "dev.peldator.guard.action.SKIP_TONIGHT"
        private const val ACTION_ACCEPT_LOCK = "dev.peldator.guard.action.ACCEPT_LOCK"
        /**
         * 15 minutes, that is 900_000 ms.
         */
        private const val HEARTBEAT_INTERVAL_MS = 15 * 60_000L
        /**
         * Android 12 and later require a mutability flag. FLAG_UPDATE_CURRENT refreshes the extras
         * of a matching PendingIntent, such as a new warning deadline.
         */
        private const val PENDING_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        fun startIntent(context: Context): Intent = guardIntent(context, ACTION_START)

        fun startCompatSessionIntent(context: Context): Intent = guardIntent(context, ACTION_COMPAT_SESSION)

        fun stopIntent(context: Context): Intent = guardIntent(context, ACTION_STOP)

        fun heartbeatIntent(context: Context): Intent = guardIntent(context, ACTION_HEARTBEAT)

        fun snoozeIntent(context: Context): Intent = guardIntent(context, ACTION_SNOOZE)

        fun skipTonightIntent(context: Context): Intent = guardIntent(context, ACTION_SKIP_TONIGHT)

        fun acceptLockIntent(context: Context): Intent = guardIntent(context, ACTION_ACCEPT_LOCK)

        private fun guardIntent(context: Context, action: String): Intent {
            return Intent(context, NightGuardService::class.java).setAction(action)
        }
    }
}
