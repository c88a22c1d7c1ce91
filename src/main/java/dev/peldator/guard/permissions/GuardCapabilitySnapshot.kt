package dev.peldator.guard.permissions

/**
 * Only usage access, device admin and notifications are required for the night guard; activity
 * recognition and the battery-optimization exemption are asked for but only degrade it.
 */
data class GuardCapabilitySnapshot(
    val usageAccessGranted: Boolean,
    val activityRecognitionGranted: Boolean,
    val accessibilityServiceEnabled: Boolean,
    val deviceAdminGranted: Boolean,
    val notificationsGranted: Boolean,
    val batteryOptimizationIgnored: Boolean,
) {
    /**
     * Returns the first missing grant in GuardCapability order, optional ones included, so a
     * non-null result does not mean the guard cannot run. Null only once all five are granted.
     * Accessibility is never asked for here.
     */
    fun nextMissingCapability(): GuardCapability? {
        return when {
            !usageAccessGranted -> GuardCapability.USAGE_ACCESS
            !activityRecognitionGranted -> GuardCapability.ACTIVITY_RECOGNITION
            !deviceAdminGranted -> GuardCapability.DEVICE_ADMIN
            !notificationsGranted -> GuardCapability.NOTIFICATIONS
            !batteryOptimizationIgnored -> GuardCapability.BATTERY_OPTIMIZATION
            else -> null
        }
    }

    /**
     * Accessibility, activity recognition and the battery exemption play no part here.
     */
    fun isReadyForNightGuard(): Boolean {
        return usageAccessGranted && deviceAdminGranted && notificationsGranted
    }
}
