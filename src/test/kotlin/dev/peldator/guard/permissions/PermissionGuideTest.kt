/*
 * Walks the home screen's permission guide in MainActivity. Each tap on the guide button starts
 * one activity, which the test reads back from the shadow application. The test then grants that
 * capability through a shadow and resumes the activity so the screen sees the change. The first
 * test follows every missing capability in guide order until home offers to start the guard. The
 * second grants everything up front, then stops and restarts the guard.
 */
package dev.peldator.guard.permissions

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import dev.peldator.guard.MainActivity
import dev.peldator.guard.lock.PeldaTorAdminReceiver
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PermissionGuideTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val application = RuntimeEnvironment.getApplication()

    /**
     * The last intent the guide started; returnToApp needs it to answer a permission request.
     */
    private var opened: Intent? = null

    // Returns the settings action the guide opened, or the runtime permission it requested.
    private fun tapGuide(): String {
        compose.onNodeWithText("先把小狐要的权限开一下 →").performClick()
        // nextStartedActivity removes the recorded start as it returns it, so each tap's intent is
        // read exactly once.
        val intent = shadowOf(application).nextStartedActivity.also { opened = it }
        // A runtime permission request arrives as ACTION_REQUEST_PERMISSIONS with the names extra,
        // while a settings page carries only an action. The helper returns the single requested
        // permission when there is one, otherwise the action.
        return intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.single() ?: intent.action!!
    }

    // Coming back from a settings page resumes the activity; a permission dialog also returns its
    // result first, else the activity refuses the next request.
    private fun returnToApp() {
        if (opened?.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
            shadowOf(compose.activity).receiveResult(opened, Activity.RESULT_OK, null)
        }
        // Stepping down to STARTED and back up to RESUMED takes the activity through a pause and a
        // resume, as coming back from another screen would.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Lets recomposition finish so the next text lookup sees the updated screen.
        compose.waitForIdle()
    }

    /**
     * Sets the usage-stats app op for this app's uid and package; the test uses MODE_IGNORED for
     * not granted and MODE_ALLOWED for granted.
     */
    private fun setUsageAccess(mode: Int) {
        shadowOf(application.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), application.packageName, mode)
    }

    /**
     * Taps through onboarding and keeps every preset choice: the entry button, two next steps,
     * then the finish button.
     */
    private fun finishOnboarding() = listOf("让小狐陪我", "下一步", "下一步", "今晚就这样").forEach {
        compose.onNodeWithText(it).performClick()
    }

    @Test
    fun guideOpensEachMissingCapabilityUntilHomeOffersToStartTheGuard() {
        // Robolectric allows every app op until told otherwise.
        setUsageAccess(AppOpsManager.MODE_IGNORED)
        // Resumes after the op change, as after every later grant, before the onboarding taps
        // begin.
        returnToApp()
        finishOnboarding()

        // Usage access is the first missing capability, so the first tap opens its settings page.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, tapGuide())
        setUsageAccess(AppOpsManager.MODE_ALLOWED)
        returnToApp()
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, tapGuide())
        // The shadow grant makes the permission read as granted before the app resumes.
        shadowOf(application).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        returnToApp()
        // Device admin comes next; activating PeldaTorAdminReceiver through the shadow satisfies
        // it.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, tapGuide())
        shadowOf(application.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(application, PeldaTorAdminReceiver::class.java))
        returnToApp()
        // Notifications are the last capability requested. Battery optimization is granted in the
        // same step, so no guide tap is made for it, and home should then offer to start the
        // guard.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, tapGuide())
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(application.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(application.packageName, true)
        returnToApp()

        compose.onNodeWithText("让小狐开始守夜").assertIsDisplayed()
    }

    @Test
    fun stoppingTheGuardKeepsHomeOnScreenReadyToStartAgain() {
        // Grants the permissions, device admin and battery exemption up front. Usage access needs
        // no step because the app op starts out allowed here, so home is ready as soon as
        // onboarding ends.
        shadowOf(application).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(application.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(application, PeldaTorAdminReceiver::class.java))
        shadowOf(application.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(application.packageName, true)
        returnToApp()
        finishOnboarding()

        // Starting swaps in the stop button. Stopping must bring back home's idle text, and a
        // second start must show the stop button again.
        compose.onNodeWithText("让小狐开始守夜").performClick()
        compose.onNodeWithText("让小狐先歇会儿").performClick()
        compose.onNodeWithText("今晚还没上岗").assertIsDisplayed()
        compose.onNodeWithText("让小狐开始守夜").performClick()
        compose.onNodeWithText("让小狐先歇会儿").assertIsDisplayed()
    }
}
