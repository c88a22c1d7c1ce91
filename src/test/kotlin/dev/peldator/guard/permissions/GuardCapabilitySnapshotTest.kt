package dev.peldator.guard.permissions

import dev.peldator.guard.permissions.GuardCapability.ACTIVITY_RECOGNITION
import dev.peldator.guard.permissions.GuardCapability.BATTERY_OPTIMIZATION
import dev.peldator.guard.permissions.GuardCapability.DEVICE_ADMIN
import dev.peldator.guard.permissions.GuardCapability.NOTIFICATIONS
import dev.peldator.guard.permissions.GuardCapability.USAGE_ACCESS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Tests the two queries of GuardCapabilitySnapshot on snapshots built by naming the missing
 * capabilities. Every capability that is not named counts as granted.
 */
class GuardCapabilitySnapshotTest {
    // The accessibility service is always off here: it is optional and never a missing capability.
    private fun snapshotMissing(vararg missing: GuardCapability) = GuardCapabilitySnapshot(
        usageAccessGranted = USAGE_ACCESS !in missing,
        activityRecognitionGranted = ACTIVITY_RECOGNITION !in missing,
        accessibilityServiceEnabled = false,
        deviceAdminGranted = DEVICE_ADMIN !in missing,
        notificationsGranted = NOTIFICATIONS !in missing,
        batteryOptimizationIgnored = BATTERY_OPTIMIZATION !in missing,
    )

    @Test
    fun nextMissingCapabilityIsTheFirstUngrantedInGuideOrder() {
        // With nothing missing, there is no next capability to guide to, so the result is null.
        assertNull(snapshotMissing().nextMissingCapability())
        val all = GuardCapability.entries
        // Marking entries from index onward as missing leaves the capability at index as the
        // earliest missing one. For example, index 2 marks entries 2 and later missing, and the
        // result must be entries[2]. This shows the guide follows enum declaration order.
        all.forEachIndexed { index, capability ->
            assertEquals(capability, snapshotMissing(*all.drop(index).toTypedArray()).nextMissingCapability())
        }
    }

    @Test
    fun onlyUsageAccessDeviceAdminAndNotificationsAreRequired() {
        // Readiness holds with activity recognition and battery optimization both missing, so
        // those two are optional.
        assertTrue(snapshotMissing(ACTIVITY_RECOGNITION, BATTERY_OPTIMIZATION).isReadyForNightGuard())
        // Each of the three is left missing on its own, and each one alone must block readiness;
        // the name tells which one failed.
        listOf(USAGE_ACCESS, DEVICE_ADMIN, NOTIFICATIONS).forEach {
            assertFalse(it.name, snapshotMissing(it).isReadyForNightGuard())
        }
    }
}
