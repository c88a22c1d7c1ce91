/*
 * Bundles fifteen no-argument callbacks into one value, so a caller can pass every action together
 * instead of one parameter per handler.
 */
package dev.peldator.guard.ui.app

/**
 * Data-class equality compares each lambda by reference, so two instances built from freshly
 * created lambdas are never equal.
 */
data class GuardAppActions(
    val onStartGuard: () -> Unit,
    val onStartCompatSession: () -> Unit,
    val onStopGuard: () -> Unit,
    val onRunPermissionGuide: () -> Unit,
    val onOpenUsageAccess: () -> Unit,
    val onRequestActivityRecognition: () -> Unit,
    val onOpenDeviceAdmin: () -> Unit,
    val onRequestNotifications: () -> Unit,
    val onOpenBatteryOptimization: () -> Unit,
    val onExportRuntimeEvents: () -> Unit,
    val onExportRuntimeEventsJson: () -> Unit,
    val onImportRuntimeEventsJson: () -> Unit,
    val onCopyRuntimeEvents: () -> Unit,
    val onClearRuntimeEvents: () -> Unit,
    val onSaveSettings: () -> Unit,
)
