/*
 * Tests the developer tools screen under settings. It covers JSON export shared through a chooser,
 * clearing the event log, importing JSON back from the clipboard, copying text with or without
 * real package names, and the toasts shown for unusable clipboard contents. openDeveloperTools
 * writes onboarding, arming and event data into SharedPreferences, then launches MainActivity and
 * navigates by tapping texts. Each test launches its own activity, and closeActivity closes it
 * afterwards.
 */
package dev.peldator.guard.ui.settings

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.peldator.guard.MainActivity
import dev.peldator.guard.core.ActivityState
import dev.peldator.guard.data.GuardRuntimeEvent
import dev.peldator.guard.data.GuardRuntimeSnapshot
import dev.peldator.guard.data.SharedPreferencesGuardArmingRepository
import dev.peldator.guard.data.SharedPreferencesGuardRuntimeRepository
import dev.peldator.guard.monitor.ForegroundObservationSource
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeveloperToolsScreenTest {
    /**
     * The empty rule attaches to whichever activity ActivityScenario launches, so the data can be
     * seeded before the launch.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val runtime = SharedPreferencesGuardRuntimeRepository(app)
    private val clipboard = app.getSystemService(ClipboardManager::class.java)
    /**
     * Captured in onActivity; used for the activity's started intents and its cache directory.
     */
    private lateinit var activity: MainActivity
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Stops MainActivity so its visibility flag does not leak into later tests in this JVM. */
    @After
    fun closeActivity() = scenario.close()

    /** Seeds one event per package, starts the app at home and opens 设置 → 调试与导出. */
    private fun openDeveloperTools(vararg packages: String) {
        // commit writes the onboarding flag synchronously before the launch, so the app opens at
        // home.
        app.getSharedPreferences("phone_sleep_guard.onboarding", Context.MODE_PRIVATE)
            .edit().putBoolean("onboarding_done_v1", true).commit()
        SharedPreferencesGuardArmingRepository(app).saveArmedByUser(true)
        // Each package gets one event, a minute apart from a fixed start: with two packages the
        // times are 1_700_000_000_000 and 1_700_000_060_000.
        packages.forEachIndexed { index, packageName ->
            runtime.appendEvent(
                GuardRuntimeEvent(
                    updatedAtMillis = 1_700_000_000_000L + index * 60_000L,
                    statusText = "守夜中",
                    foregroundApp = packageName,
                    inactiveDurationSeconds = 30,
                    foregroundObservationSource = ForegroundObservationSource.EVENTS,
                    foregroundObservationConfidence = 0.9,
                    foregroundObservationTrusted = true,
                    activityState = ActivityState.STILL,
                    batteryPercent = 80,
                    confirmationRounds = 1,
                    decisionKind = null,
                    decisionState = null,
                    reasonCode = null,
                    warningRemainingSeconds = null,
                ),
            )
        }
        // The launch comes after all seeding, so the activity starts with the prepared state.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.onNodeWithText("设置").performClick()
        // The entry may sit below the visible area, so it is scrolled into view before the tap.
        compose.onNodeWithText("调试与导出").performScrollTo().performClick()
    }

    /**
     * Scrolls each target into view first, so taps also reach buttons further down the screen.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun jsonExportImportsBackFromClipboardWithAnonymizedPackages() {
        // Saves a snapshot whose reason fields are null, so the export carries JSON nulls that the
        // import has to read back.
        runtime.save(
            GuardRuntimeSnapshot(
                updatedAtMillis = 1_700_000_060_000L, statusText = "守夜中", foregroundApp = null,
                foregroundDurationSeconds = 0, inactiveDurationSeconds = 30,
                foregroundObservationSource = ForegroundObservationSource.EVENTS, foregroundObservationConfidence = 0.9,
                foregroundObservationTrusted = true, activityState = ActivityState.STILL, motionScore = 0.0,
                poseDeltaScore = 0.0, batteryPercent = 80, confirmationRounds = 1, warningRemainingSeconds = null,
                decisionKind = null, decisionState = null, reasonCode = null, reasons = emptyList(),
            ),
        )
        openDeveloperTools("com.example.alpha", "com.example.beta")

        tap("导出 JSON 文件")
        // Export starts a chooser that wraps a share intent; its stream is a content uri from the
        // app's file provider.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("dev.peldator.guard.fileprovider", uri.authority)
        // single() also fails unless exactly one file was written to the exports directory in the
        // cache.
        val exported = File(activity.cacheDir, "exports").listFiles()!!.single()
        // The expected name has a fixed prefix, an eight-digit date, a six-digit time and .json.
        assertTrue(exported.name.matches(Regex("phone_sleep_guard_export_\\d{8}_\\d{6}\\.json")))

        // Clearing the log means the events loaded afterwards can only come from the import.
        tap("清空小本本")
        assertTrue(runtime.loadRecentEvents().isEmpty())

        clipboard.setPrimaryClip(ClipData.newPlainText("json", exported.readText()))
        tap("从剪贴板导入 JSON")
        // The toast reports 2 imported records and schema v4.
        assertEquals("收下啦，已经导入 2 条记录（schema v4）。", ShadowToast.getTextOfLatestToast())
        val imported = runtime.loadRecentEvents()
        // Newest first: the record a minute later comes before the earlier one.
        assertEquals(listOf(1_700_000_060_000L, 1_700_000_000_000L), imported.map { it.updatedAtMillis })
        // Export is anonymized by default, so the packages come back as distinct app_N labels.
        val labels = imported.map { it.foregroundApp!! }
        assertTrue(labels.toString(), labels.all { it.matches(Regex("app_\\d+")) } && labels.distinct().size == 2)
        // JSON nulls come back as missing reasons, not as the text "null".
        assertTrue(imported.toString(), imported.all { it.reasonCode == null })
        assertNull(runtime.loadOrNull()!!.reasonCode)
    }

    @Test
    fun anonymizeSwitchDecidesWhetherCopiedTextShowsPackageNames() {
        openDeveloperTools("com.example.alpha")

        // Anonymizing is on by default, so the copied text shows app_ labels instead of the
        // package name.
        tap("复制到剪贴板")
        val anonymized = clipboard.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(anonymized.contains("app=app_"))
        assertFalse(anonymized.contains("com.example.alpha"))

        // Tapping the switch turns anonymizing off for the next copy.
        tap("导出时藏起包名")
        tap("复制到剪贴板")
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.toString().contains("app=com.example.alpha"))
    }

    @Test
    fun importToastsWhenClipboardIsEmptyOrNotReadableJson() {
        openDeveloperTools("com.example.alpha")

        // Nothing has been put on the clipboard in this test, so this import shows the
        // empty-clipboard toast.
        tap("从剪贴板导入 JSON")
        assertEquals("剪贴板里还没有能读的 JSON。", ShadowToast.getTextOfLatestToast())

        // Malformed JSON shows a different toast and leaves the single seeded event in place.
        clipboard.setPrimaryClip(ClipData.newPlainText("json", "{\"events\": [oops"))
        tap("从剪贴板导入 JSON")
        assertEquals("这段 JSON 小狐看不懂。", ShadowToast.getTextOfLatestToast())
        assertEquals(1, runtime.loadRecentEvents().size)
    }
}
