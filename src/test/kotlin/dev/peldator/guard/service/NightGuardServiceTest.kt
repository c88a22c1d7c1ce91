/*
 * Drives NightGuardService through a ServiceController with start, snooze, skip, accept, heartbeat
 * and stop intents. It reads the results from SharedPreferencesGuardRuntimeRepository, the
 * notification shadow, the keyguard and the alarm shadow. guard seeds settings and platform state,
 * start creates the service and feeds accelerometer readings, and idle moves the paused main
 * looper forward so the service's timed ticks run. Several tests clear the saved snapshot and then
 * check whether a new one appears, which tells whether the tick loop is still running.
 */
package dev.peldator.guard.service

import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.Process
import dev.peldator.guard.core.GuardState
import dev.peldator.guard.core.IntensityLevel
import dev.peldator.guard.data.GuardSettings
import dev.peldator.guard.data.NightWindowPreset
import dev.peldator.guard.data.SharedPreferencesGuardRuntimeRepository
import dev.peldator.guard.data.SharedPreferencesGuardSettingsRepository
import dev.peldator.guard.data.ShortVideoAppPreset
import dev.peldator.guard.lock.PeldaTorAdminReceiver
import dev.peldator.guard.monitor.ForegroundObservationSource
import dev.peldator.guard.ui.WarningCountdownActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * Runs the real service on Robolectric's paused main looper with TEST_ANYTIME, Douyin selected and
 * in front (usage events), a flat still phone (accelerometer) and device admin active.
 */
@RunWith(RobolectricTestRunner::class)
class NightGuardServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reads the same SharedPreferences-backed runtime store the service writes, so the assertions
     * see its decision state and recorded events.
     */
    private val runtime = SharedPreferencesGuardRuntimeRepository(app)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The real KeyguardManager; isDeviceLocked turning true is how the tests see that the service
     * locked the screen.
     */
    private val keyguard = app.getSystemService(KeyguardManager::class.java)

    /**
     * Prepares everything the service reads: Douyin as the only app, the anytime window, the given
     * tier and a 1-minute put-down lock delay. It also sets an allowed usage-stats op unless
     * usageAccess is false, a Douyin resume event, an active device admin and an accelerometer.
     */
    private fun guard(level: IntensityLevel, usageAccess: Boolean = true) {
        SharedPreferencesGuardSettingsRepository(app).save(
            GuardSettings(
                enabledAppIds = setOf(ShortVideoAppPreset.DOUYIN.packageName),
                nightWindowPreset = NightWindowPreset.TEST_ANYTIME,
                intensityLevel = level,
                putDownLockDelayMinutes = 1,
            ),
        )
        if (usageAccess) {
            shadowOf(app.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        }
        // The event is stamped one second in the past, so a usage query that runs up to now
        // includes it.
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(
            ShortVideoAppPreset.DOUYIN.packageName,
            System.currentTimeMillis() - 1_000L,
            UsageEvents.Event.ACTIVITY_RESUMED,
        )
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(app, PeldaTorAdminReceiver::class.java))
        // The sensor is registered before the service starts, so the service can find an
        // accelerometer.
        shadowOf(app.getSystemService(SensorManager::class.java))
            .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    }

    private fun start(intent: Intent): ServiceController<NightGuardService> {
        // The first start command uses start id 1; later commands through send use id 2 on the
        // same instance.
        val controller = Robolectric.buildService(NightGuardService::class.java, intent).create().startCommand(0, 1)
        val sensors = app.getSystemService(SensorManager::class.java)
        // Forty readings with gravity straight down the z axis and rising timestamps describe a
        // phone lying flat and still. They are sent after the start command has run.
        repeat(40) {
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), floatArrayOf(0f, 0f, 9.81f))
                    .setTimestamp(it.toLong())
                    .build(),
            )
        }
        return controller
    }

    private fun send(controller: ServiceController<NightGuardService>, intent: Intent) {
        // withIntent swaps the controller's intent, so the same service instance receives each
        // later command.
        controller.withIntent(intent).startCommand(0, 2)
    }

    /**
     * idleFor runs every looper task that falls due within the span, in time order, advancing the
     * shadow clock.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Returns null once the service has cancelled the warning notification.
     */
    private fun warning() = notifications.getNotification(ForegroundNotificationFactory.WARNING_NOTIFICATION_ID)

    /**
     * True when the service appended a recent event with this reason code.
     */
    private fun recorded(reasonCode: String) = runtime.loadRecentEvents(60).any { it.reasonCode == reasonCode }

    /** STANDARD, 1-minute delay, 2 s ticks: CONFIRMING at 60 s and 62 s, WARNING at 64 s. */
    private fun startAndWalkToWarning(): ServiceController<NightGuardService> {
        guard(IntensityLevel.STANDARD)
        val controller = start(NightGuardService.startIntent(app))
        // 61 s is past the 60 s put-down delay, so the first CONFIRMING tick at 60 s has run.
        idle(61)
        assertEquals(GuardState.CONFIRMING, runtime.loadOrNull()?.decisionState)
        assertEquals(ForegroundObservationSource.EVENTS, runtime.loadOrNull()?.foregroundObservationSource)
        // Four more seconds cover the ticks at 62 s and 64 s: STANDARD's two confirm rounds, then
        // WARNING.
        idle(4)
        assertEquals(GuardState.WARNING, runtime.loadOrNull()?.decisionState)
        // 10 is STANDARD's preActionWarningSeconds, the full countdown at the moment the warning
        // starts.
        assertEquals(10, runtime.loadOrNull()?.warningRemainingSeconds)
        // The warning notification's full-screen intent must open WarningCountdownActivity.
        assertEquals(
            WarningCountdownActivity::class.java.name,
            shadowOf(warning().fullScreenIntent).savedIntent.component?.className,
        )
        // Nothing is locked while the countdown is still running.
        assertFalse(keyguard.isDeviceLocked)
        return controller
    }

    @Test
    fun startGoesForegroundAndStillPhoneWalksConfirmingWarningLocked() {
        val service = startAndWalkToWarning().get()
        // The ongoing service notification, not the warning, is the one used for the foreground
        // service.
        assertEquals(ForegroundNotificationFactory.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        // Ten seconds use up the warning countdown, so the service locks the device and removes
        // the warning.
        idle(10)
        assertEquals(GuardState.LOCKED, runtime.loadOrNull()?.decisionState)
        assertTrue(keyguard.isDeviceLocked)
        assertNull(warning())
    }

    @Test
    fun acceptLockLocksAtOnceAndSkipTonightStaysQuiet() {
        val controller = startAndWalkToWarning()
        // Skipping tonight removes the warning and records skip_tonight.
        send(controller, NightGuardService.skipTonightIntent(app))
        assertNull(warning())
        assertTrue(recorded("skip_tonight"))
        // With the snapshot cleared, any tick during the quiet period would save a new one.
        runtime.clearSnapshot()
        // Quiet lasts until the real clock reaches the window's end (00:00), so keep this short.
        idle(6)
        assertNull(runtime.loadOrNull())
        assertFalse(keyguard.isDeviceLocked)

        // Accepting the lock acts at once, even during the skipped night, with no idle needed.
        send(controller, NightGuardService.acceptLockIntent(app))
        assertTrue(keyguard.isDeviceLocked)
        assertTrue(recorded("accept_lock"))
    }

    @Test
    fun snoozeQuietsForItsMinutesOnlyAsOftenAsTheTierAllows() {
        // LIGHT: 10 s ticks, one 3-minute snooze per night.
        guard(IntensityLevel.LIGHT)
        val controller = start(NightGuardService.startIntent(app))
        // One second lets the first tick run before the snooze arrives.
        idle(1)
        send(controller, NightGuardService.snoozeIntent(app))
        assertTrue(recorded("snooze"))
        runtime.clearSnapshot()
        // 170 s is still inside the 3-minute (180 s) snooze, so no tick saves a snapshot.
        idle(170)
        assertNull(runtime.loadOrNull())
        // By 190 s the snooze is over and the 10 s ticks have resumed.
        idle(20)
        assertNotNull(runtime.loadOrNull())

        // A refused snooze leaves the loop running: its command's tick records at once.
        runtime.clearSnapshot()
        // This is the second snooze tonight, past the one that LIGHT allows.
        send(controller, NightGuardService.snoozeIntent(app))
        assertNotNull(runtime.loadOrNull())
    }

    @Test
    fun compatSessionWatchesTheFirstSelectedAppWithoutUsageAccess() {
        // Usage access is not granted, so the foreground app must come from the compat session
        // rather than from usage events.
        guard(IntensityLevel.STANDARD, usageAccess = false)
        start(NightGuardService.startCompatSessionIntent(app))
        idle(1)
        val snapshot = runtime.loadOrNull()!!
        assertEquals(ForegroundObservationSource.MANUAL_SESSION, snapshot.foregroundObservationSource)
        assertEquals(ShortVideoAppPreset.DOUYIN.packageName, snapshot.foregroundApp)
        // One second after the start, the session reports ARMED.
        assertEquals(GuardState.ARMED, snapshot.decisionState)
    }

    @Test
    fun heartbeatSchedulesTheNextHeartbeatAndStopCancelsEverything() {
        guard(IntensityLevel.STANDARD)
        // Starting with the heartbeat intent still runs a tick that saves a snapshot.
        val controller = start(NightGuardService.heartbeatIntent(app))
        idle(1)
        assertNotNull(runtime.loadOrNull())
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The next alarm's PendingIntent must target NightGuardHeartbeatReceiver with the
        // heartbeat action, so each heartbeat schedules the one after it.
        val heartbeat = shadowOf(alarms.peekNextScheduledAlarm()!!.operation).savedIntent
        assertEquals("dev.peldator.guard.action.HEARTBEAT", heartbeat.action)
        assertEquals(NightGuardHeartbeatReceiver::class.java.name, heartbeat.component?.className)

        // Stop must end the service, leave foreground and cancel the alarm; the cleared snapshot
        // then staying empty for 10 s shows the ticks have stopped.
        send(controller, NightGuardService.stopIntent(app))
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
        assertNull(alarms.peekNextScheduledAlarm())
        runtime.clearSnapshot()
        idle(10)
        assertNull(runtime.loadOrNull())
    }
}
