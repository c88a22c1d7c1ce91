package dev.peldator.guard.permissions

/**
 * The grants the permission guide walks through, in the order it asks for them; the optional
 * accessibility service is not one of them.
 */
enum class GuardCapability {
    /**
     * Kept in the same order as the checks in GuardCapabilitySnapshot.nextMissingCapability.
     */
    USAGE_ACCESS,
    ACTIVITY_RECOGNITION,
    DEVICE_ADMIN,
    NOTIFICATIONS,
    BATTERY_OPTIMIZATION,
}
