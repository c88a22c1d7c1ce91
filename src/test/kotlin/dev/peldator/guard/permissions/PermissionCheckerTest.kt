/*
 * Checks that PermissionChecker.snapshot reflects live platform state. On a fresh Robolectric
 * application, activity recognition and device admin both read false. Once the shadows grant the
 * permission and activate PeldaTorAdminReceiver, a new snapshot reports both as true.
 */
package dev.peldator.guard.permissions

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import dev.peldator.guard.lock.PeldaTorAdminReceiver
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionCheckerTest {
    @Test
    fun snapshotReportsGrantedRuntimePermissionAndActiveDeviceAdmin() {
        val application = RuntimeEnvironment.getApplication()
        val before = PermissionChecker.snapshot(application)
        // Checking the baseline first shows that the later true values come from the grants and
        // not from Robolectric defaults.
        assertFalse(before.activityRecognitionGranted || before.deviceAdminGranted)

        shadowOf(application).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        shadowOf(application.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(application, PeldaTorAdminReceiver::class.java))

        val after = PermissionChecker.snapshot(application)
        assertTrue(after.activityRecognitionGranted)
        assertTrue(after.deviceAdminGranted)
    }
}
