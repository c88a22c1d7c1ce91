/*
 * Hosts the app's Compose screen and wires its buttons to side effects: permission requests and
 * settings screens, starting and stopping the guard's foreground service, and exporting, copying,
 * importing and clearing the runtime event log. The view model holds capabilities, settings and
 * runtime data. The activity reads those values when an action runs, sends the service start or
 * stop intents, and stores the user's armed choice in a preferences-backed repository. On each
 * resume it refreshes the view model and restarts the service if the user armed it, the service is
 * not running and the capabilities are ready. Export renders the snapshot and up to 60 events as a
 * text report or a JSON document, and import parses that JSON from the clipboard into a
 * newest-first list that replaces the stored log.
 */
package dev.peldator.guard

import android.Manifest
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.peldator.guard.core.ActivityState
import dev.peldator.guard.core.DecisionKind
import dev.peldator.guard.core.GuardState
import dev.peldator.guard.data.GuardRuntimeEvent
import dev.peldator.guard.data.GuardRuntimeSnapshot
import dev.peldator.guard.data.GuardSettings
import dev.peldator.guard.data.SharedPreferencesGuardArmingRepository
import dev.peldator.guard.monitor.ForegroundObservationSource
import dev.peldator.guard.permissions.GuardCapability
import dev.peldator.guard.permissions.GuardCapabilitySnapshot
import dev.peldator.guard.permissions.PermissionDeepLinks
import dev.peldator.guard.service.NightGuardService
import dev.peldator.guard.ui.app.GuardAppActions
import dev.peldator.guard.ui.app.GuardAppRoot
import dev.peldator.guard.ui.app.GuardAppViewModel
import dev.peldator.guard.ui.theme.PeldaTorGuardTheme
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sets a visible flag in AppVisibilityState after super.onStart and clears it before super.onStop,
 * so the flag is set only while the activity is started.
 */
class MainActivity : ComponentActivity() {
    /**
     * Result of a successful import: the schema version read from the document (1 to 4), the
     * snapshot if one was present, and the events sorted so the largest updatedAtMillis comes
     * first.
     */
    private data class RuntimeImportPayload(
        val schemaVersion: Int,
        val snapshot: GuardRuntimeSnapshot?,
        val eventsNewestFirst: List<GuardRuntimeEvent>
    )

    /**
     * Scoped to this activity and created through the view model's own factory. The resume
     * observer and the action lambdas read its state values at the moment they run, not when they
     * are built.
     */
    private val viewModel: GuardAppViewModel by viewModels {
        GuardAppViewModel.factory
    }
    /**
     * Deferred until first use, after the activity's context is attached. It stores the user's
     * armed choice separately from the service's lifetime, and the resume check relies on that to
     * decide whether to restart the service.
     */
    private val armingRepository by lazy {
        SharedPreferencesGuardArmingRepository(this)
    }

    override fun onStart() {
        super.onStart()
        AppVisibilityState.setMainActivityVisible(true)
    }

    override fun onStop() {
        // Cleared before super.onStop, the reverse order of onStart, so the flag covers exactly
        // the started window.
        AppVisibilityState.setMainActivityVisible(false)
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PeldaTorGuardTheme(true) {
                val lifecycleOwner = LocalLifecycleOwner.current
                // Each launcher discards the granted or denied result and asks the view model to
                // refresh its capabilities. The screen then shows whatever permission state that
                // refresh reports.
                val activityRecognitionLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) {
                    viewModel.refreshCapabilities()
                }
                val notificationsLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) {
                    viewModel.refreshCapabilities()
                }

                // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the old
                // one is removed in onDispose. Without the removal, a single resume would trigger
                // the refresh and restart logic more than once.
                DisposableEffect(lifecycleOwner) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) {
                            viewModel.refreshCapabilities()
                            viewModel.refreshRuntime()
                            // Checked on every resume, because the service can stop while the
                            // screen is hidden. The result corrects the view model's armed flag in
                            // both branches.
                            val serviceRunning = isGuardServiceRunning()
                            // Restart the guard if the user armed it but the service is gone.
                            if (
                                !serviceRunning &&
                                armingRepository.loadArmedByUser() &&
                                viewModel.capabilities.value.isReadyForNightGuard()
                            ) {
                                // Example: stored armed flag true, service not running,
                                // capabilities ready, so the service is started and armed is set
                                // true right away without waiting for it to come up. If any of the
                                // three checks fails, armed simply mirrors whether the service is
                                // running.
                                ContextCompat.startForegroundService(
                                    this@MainActivity,
                                    NightGuardService.startIntent(this@MainActivity)
                                )
                                viewModel.setServiceArmed(true)
                            } else {
                                viewModel.setServiceArmed(serviceRunning)
                            }
                        }
                    }
                    lifecycleOwner.lifecycle.addObserver(observer)
                    onDispose {
                        lifecycleOwner.lifecycle.removeObserver(observer)
                    }
                }

                // Built once and kept across recompositions. The lambdas capture the two launchers
                // registered above and read view model values only when invoked, so they never act
                // on stale capabilities or settings.
                val actions = remember {
                    buildActions(activityRecognitionLauncher, notificationsLauncher)
                }
                GuardAppRoot(
                    actions = actions,
                    viewModel = viewModel
                )
            }
        }
    }

    /**
     * Assembles every UI callback. The permission helpers are local lambdas, so the step-by-step
     * permission guide and the individual permission buttons share exactly the same behaviour.
     */
    private fun buildActions(
        activityRecognitionLauncher: ActivityResultLauncher<String>,
        notificationsLauncher: ActivityResultLauncher<String>
    ): GuardAppActions {
        val openUsageAccess = {
            startActivity(PermissionDeepLinks.usageAccessIntent())
        }
        // Activity recognition is a runtime permission only from Android 10 (Q). On older versions
        // there is nothing to request, so only the capability state is refreshed.
        val requestActivityRecognition = {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                activityRecognitionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
            } else {
                viewModel.refreshCapabilities()
            }
        }
        val openDeviceAdmin = {
            startActivity(PermissionDeepLinks.deviceAdminIntent(this))
        }
        // Notification posting needs a runtime request only from Android 13 (TIRAMISU). On older
        // versions this branch just refreshes capabilities.
        val requestNotifications = {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notificationsLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                viewModel.refreshCapabilities()
            }
        }
        // Tries the per-app battery optimization request screen first. If starting it throws, for
        // example because no activity handles that intent, it opens the general battery
        // optimization settings instead.
        val openBatteryOptimization = {
            runCatching {
                startActivity(PermissionDeepLinks.batteryOptimizationIntent(this))
            }.getOrElse {
                startActivity(PermissionDeepLinks.batteryOptimizationSettingsIntent())
            }
        }
        // Handles one missing capability per tap, in whatever order nextMissingCapability reports
        // them. When nothing is missing it shows a toast. The when has no else branch, so it must
        // cover null plus each capability value it can return.
        val runPermissionGuide = {
            val capabilities = viewModel.capabilities.value
            when (capabilities.nextMissingCapability()) {
                null -> toast("小狐要的权限都开好啦。")
                GuardCapability.USAGE_ACCESS -> openUsageAccess()
                GuardCapability.ACTIVITY_RECOGNITION -> requestActivityRecognition()
                GuardCapability.DEVICE_ADMIN -> openDeviceAdmin()
                GuardCapability.NOTIFICATIONS -> requestNotifications()
                GuardCapability.BATTERY_OPTIMIZATION -> openBatteryOptimization()
            }
        }

        // The start, compat start and stop actions each save the armed choice before sending the
        // service intent. The resume check then sees the user's latest choice even if the service
        // dies right after starting.
        return GuardAppActions(
            onStartGuard = {
                armingRepository.saveArmedByUser(true)
                viewModel.setArmedByUser(true)
                viewModel.completeOnboarding()
                ContextCompat.startForegroundService(
                    this,
                    NightGuardService.startIntent(this)
                )
                viewModel.setServiceArmed(true)
                viewModel.refreshRuntime()
            },
            onStartCompatSession = {
                armingRepository.saveArmedByUser(true)
                viewModel.setArmedByUser(true)
                viewModel.completeOnboarding()
                ContextCompat.startForegroundService(
                    this,
                    NightGuardService.startCompatSessionIntent(this)
                )
                viewModel.setServiceArmed(true)
                viewModel.refreshRuntime()
            },
            onStopGuard = {
                armingRepository.saveArmedByUser(false)
                viewModel.setArmedByUser(false)
                startService(NightGuardService.stopIntent(this))
                viewModel.setServiceArmed(false)
                viewModel.refreshRuntime()
            },
            onRunPermissionGuide = runPermissionGuide,
            onOpenUsageAccess = openUsageAccess,
            onRequestActivityRecognition = requestActivityRecognition,
            onOpenDeviceAdmin = openDeviceAdmin,
            onRequestNotifications = requestNotifications,
            onOpenBatteryOptimization = openBatteryOptimization,
            onExportRuntimeEvents = {
                val snapshot = viewModel.loadSnapshotForExport()
                val events = viewModel.loadRuntimeEventsForExport(60)
                if (events.isEmpty()) {
                    toast("小狐的小本本还是空的。")
                    // The labelled return exits only this action, so no report is built and no
                    // share sheet opens when the log is empty.
                    return@GuardAppActions
                }

                val payload = buildRuntimeExportText(
                    settings = viewModel.settings.value,
                    capabilities = viewModel.capabilities.value,
                    snapshot = snapshot,
                    events = events,
                    anonymizePackageNames = viewModel.exportAnonymized.value
                )
                try {
                    // The whole text report travels inline as EXTRA_TEXT. Its length grows with
                    // the number of events loaded, which is at most 60 here.
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "晚安小狐决策时间线")
                        putExtra(Intent.EXTRA_TEXT, payload)
                    }
                    // Any failure to open the chooser, including a thrown exception from
                    // startActivity, is caught below and reported with a toast.
                    startActivity(Intent.createChooser(shareIntent, "导出小狐小本本"))
                } catch (_: Throwable) {
                    toast("分享面板没打开，再试一次看看。")
                }
            },
            onExportRuntimeEventsJson = {
                val snapshot = viewModel.loadSnapshotForExport()
                val events = viewModel.loadRuntimeEventsForExport(60)
                if (events.isEmpty()) {
                    toast("小狐的小本本还是空的。")
                    return@GuardAppActions
                }

                val payload = buildRuntimeExportJson(
                    settings = viewModel.settings.value,
                    capabilities = viewModel.capabilities.value,
                    snapshot = snapshot,
                    events = events,
                    anonymizePackageNames = viewModel.exportAnonymized.value
                )
                try {
                    // The JSON is shared as a file rather than inline text. The file lives under
                    // cache/exports and is exposed through the FileProvider whose authority is the
                    // package name plus ".fileprovider", which has to match the provider the app
                    // declares.
                    val jsonFile = writeExportFile("json", payload)
                    val jsonUri = FileProvider.getUriForFile(
                        this,
                        "${packageName}.fileprovider",
                        jsonFile
                    )
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "application/json"
                        putExtra(Intent.EXTRA_SUBJECT, "晚安小狐决策时间线（JSON）")
                        putExtra(Intent.EXTRA_STREAM, jsonUri)
                        // Gives the receiving app temporary read access to the content URI.
                        // Without it the target could not open the file.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    startActivity(Intent.createChooser(shareIntent, "导出小狐小本本（JSON）"))
                } catch (_: Throwable) {
                    toast("JSON 没导出去，再试一次看看。")
                }
            },
            onImportRuntimeEventsJson = {
                val clipboard = getSystemService(ClipboardManager::class.java)
                val clipboardText = clipboard
                    ?.primaryClip
                    ?.takeIf { it.itemCount > 0 }
                    ?.getItemAt(0)
                    ?.coerceToText(this)
                    ?.toString()
                    ?.trim()

                if (clipboardText.isNullOrEmpty()) {
                    // Reached when the clipboard service is unavailable, the clip has no items, or
                    // its first item trims to an empty string. Only the first clip item is read.
                    toast("剪贴板里还没有能读的 JSON。")
                    return@GuardAppActions
                }

                val payload = runCatching {
                    // Any parse or validation failure becomes null here, including malformed JSON,
                    // an unsupported schema, an unreadable timestamp or zero events. All of them
                    // lead to the same single toast.
                    parseRuntimeImportPayload(clipboardText)
                }.getOrNull()
                if (payload == null) {
                    toast("这段 JSON 小狐看不懂。")
                    return@GuardAppActions
                }

                viewModel.replaceRuntimeEvents(payload.snapshot, payload.eventsNewestFirst)
                val schemaLabel = "v${payload.schemaVersion}"
                toast("收下啦，已经导入 ${payload.eventsNewestFirst.size} 条记录（schema $schemaLabel）。")
            },
            onCopyRuntimeEvents = {
                val snapshot = viewModel.loadSnapshotForExport()
                val events = viewModel.loadRuntimeEventsForExport(60)
                if (events.isEmpty()) {
                    toast("小狐的小本本还是空的。")
                    return@GuardAppActions
                }

                val payload = buildRuntimeExportText(
                    settings = viewModel.settings.value,
                    capabilities = viewModel.capabilities.value,
                    snapshot = snapshot,
                    events = events,
                    anonymizePackageNames = viewModel.exportAnonymized.value
                )
                val clipboard = getSystemService(ClipboardManager::class.java)
                if (clipboard != null) {
                    // Copies the same plain-text report the share action produces, not the JSON.
                    // Because that text is not a JSON object, it cannot be fed back into the
                    // clipboard import.
                    clipboard.setPrimaryClip(
                        ClipData.newPlainText("晚安小狐小本本", payload)
                    )
                    toast("已经放进剪贴板啦。")
                } else {
                    toast("剪贴板这会儿不可用。")
                }
            },
            onClearRuntimeEvents = {
                viewModel.clearRuntimeEvents()
                toast("小本本已经清空啦。")
            },
            onSaveSettings = { viewModel.saveSettings() }
        )
    }

    /**
     * Short-duration toast with the activity as context. Every user-facing message in this class
     * goes through here.
     */
    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Renders the human-readable report. It has a header with export time, zone and device, then
     * settings, capabilities, the optional latest snapshot, and one numbered line per event in the
     * order given. Times are local wall-clock text in the system zone, which is why the zone id is
     * printed too.
     */
    private fun buildRuntimeExportText(
        settings: GuardSettings,
        capabilities: GuardCapabilitySnapshot,
        snapshot: GuardRuntimeSnapshot?,
        events: List<GuardRuntimeEvent>,
        anonymizePackageNames: Boolean
    ): String {
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        fun formatTime(millis: Long): String {
            return Instant.ofEpochMilli(millis)
                .atZone(ZoneId.systemDefault())
                .format(formatter)
        }

        // Each distinct package gets a stable "app_N" alias in order of first appearance.
        val anonymizedPackageMap = linkedMapOf<String, String>()
        // Null or blank packages become "-". With anonymization on, packages seen in the order A,
        // B, A map to app_1, app_2, app_1. The alias is computed before insertion, so size + 1 is
        // the next free number. One map serves settings, snapshot and events, so a package keeps
        // the same alias throughout the report.
        fun packageLabel(rawPackage: String?): String {
            if (rawPackage.isNullOrBlank()) {
                return "-"
            }
            if (!anonymizePackageNames) {
                return rawPackage
            }
            return anonymizedPackageMap.getOrPut(rawPackage) {
                "app_${anonymizedPackageMap.size + 1}"
            }
        }

        val output = mutableListOf<String>()
        output += "晚安小狐运行数据导出"
        output += "导出时间：${formatTime(System.currentTimeMillis())}"
        output += "时区：${ZoneId.systemDefault().id}"
        output += "设备：${Build.MANUFACTURER} ${Build.MODEL} (SDK ${Build.VERSION.SDK_INT})"
        output += "是否匿名包名：$anonymizePackageNames"
        output += ""
        output += "当前设置："
        // Settings are labelled first, so enabled apps receive the lowest alias numbers.
        output += "- enabled_apps=${settings.enabledAppIds.map(::packageLabel).joinToString()}"
        output += "- night_window_preset=${settings.nightWindowPreset.name}"
        output += "- intensity=${settings.intensityLevel.name}"
        output += "- put_down_lock_delay_minutes=${settings.putDownLockDelayMinutes}"
        output += "- battery_floor=${settings.batteryReserveFloor}%"
        output += "- ai_assist=${settings.aiAssistEnabled}"
        output += ""
        output += "当前权限状态："
        output += "- usage_access=${capabilities.usageAccessGranted}"
        output += "- activity_recognition=${capabilities.activityRecognitionGranted}"
        output += "- accessibility_service=${capabilities.accessibilityServiceEnabled}"
        output += "- device_admin=${capabilities.deviceAdminGranted}"
        output += "- notifications=${capabilities.notificationsGranted}"
        output += "- battery_optimization_ignored=${capabilities.batteryOptimizationIgnored}"
        output += "- ready=${capabilities.isReadyForNightGuard()}"
        // NONE here means no capability is missing.
        output += "- next_missing=${capabilities.nextMissingCapability()?.name ?: "NONE"}"
        if (snapshot != null) {
            output += ""
            output += "最新快照："
            output += "- updated=${formatTime(snapshot.updatedAtMillis)}"
            output += "- status=${snapshot.statusText}"
            output += "- app=${packageLabel(snapshot.foregroundApp)} duration=${snapshot.foregroundDurationSeconds}s"
            output += "- inactive_duration_seconds=${snapshot.inactiveDurationSeconds}s"
            // Doubles are printed with two decimals through String.format, which uses the default
            // locale, so the decimal separator can differ between devices.
            output += "- source=${snapshot.foregroundObservationSource.name} trusted=${snapshot.foregroundObservationTrusted} confidence=${"%.2f".format(snapshot.foregroundObservationConfidence)}"
            output += "- activity=${snapshot.activityState.name} motion=${"%.2f".format(snapshot.motionScore)} pose=${"%.2f".format(snapshot.poseDeltaScore)}"
            output += "- battery=${snapshot.batteryPercent}% confirm=${snapshot.confirmationRounds}"
            // A null decision kind prints NONE, while a null decision state prints UNKNOWN.
            output += "- decision=${snapshot.decisionKind?.name ?: "NONE"} / ${snapshot.decisionState?.name ?: "UNKNOWN"} reason=${snapshot.reasonCode ?: "-"}"
        }
        output += ""
        output += "最近事件（${events.size}）："
        // Lines are numbered from 1. Kind and state are joined with " / ", leaving out whichever
        // is null, and the pair becomes NO_DECISION when both are null. A missing warning or
        // reason prints "-".
        events.forEachIndexed { index, event ->
            output += "${index + 1}. [${formatTime(event.updatedAtMillis)}] ${listOfNotNull(event.decisionKind?.name, event.decisionState?.name).joinToString(" / ").ifBlank { "NO_DECISION" }} | app=${packageLabel(event.foregroundApp)} | inactive=${event.inactiveDurationSeconds}s | source=${event.foregroundObservationSource.name} trusted=${event.foregroundObservationTrusted} conf=${"%.2f".format(event.foregroundObservationConfidence)} | activity=${event.activityState.name} | battery=${event.batteryPercent}% | confirm=${event.confirmationRounds} | warning=${event.warningRemainingSeconds?.let { "${it}s" } ?: "-"} | reason=${event.reasonCode ?: "-"} | status=${event.statusText}"
        }
        return output.joinToString("\n")
    }

    /**
     * Builds the schema 4 document that parseRuntimeImportPayload reads back, pretty-printed with
     * a two-space indent. Each time is written both as local text and as epoch millis. Nullable
     * fields are written as explicit JSON null, so their keys are always present in the output.
     */
    private fun buildRuntimeExportJson(
        settings: GuardSettings,
        capabilities: GuardCapabilitySnapshot,
        snapshot: GuardRuntimeSnapshot?,
        events: List<GuardRuntimeEvent>,
        anonymizePackageNames: Boolean
    ): String {
        // Same pattern as parseRuntimeImportPayload, so the updated_at text parses back, though
        // only to the second. The epoch field keeps the full millisecond value.
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        // Alias map local to this document. Numbering starts at app_1 for every export and follows
        // first appearance, with settings labelled first.
        val anonymizedPackageMap = linkedMapOf<String, String>()

        fun packageLabel(rawPackage: String?): String {
            if (rawPackage.isNullOrBlank()) {
                return "-"
            }
            if (!anonymizePackageNames) {
                return rawPackage
            }
            return anonymizedPackageMap.getOrPut(rawPackage) {
                "app_${anonymizedPackageMap.size + 1}"
            }
        }

        fun formatTime(millis: Long): String {
            return Instant.ofEpochMilli(millis)
                .atZone(ZoneId.systemDefault())
                .format(formatter)
        }

        // The version written here must stay in the set that parseRuntimeImportPayload accepts, or
        // a freshly exported file could not be imported again.
        val root = JSONObject()
            .put("schema_version", 4)
            .put("generated_at", formatTime(System.currentTimeMillis()))
            .put("generated_at_epoch_millis", System.currentTimeMillis())
            .put("timezone", ZoneId.systemDefault().id)
            .put(
                "device",
                JSONObject()
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("sdk", Build.VERSION.SDK_INT)
            )
            .put("anonymized_package_names", anonymizePackageNames)
            .put(
                "settings",
                JSONObject()
                    .put("enabled_apps", JSONArray().apply {
                        settings.enabledAppIds.forEach { put(packageLabel(it)) }
                    })
                    .put("night_window_preset", settings.nightWindowPreset.name)
                    .put("intensity", settings.intensityLevel.name)
                    .put("put_down_lock_delay_minutes", settings.putDownLockDelayMinutes)
                    .put("battery_floor_percent", settings.batteryReserveFloor)
                    .put("ai_assist", settings.aiAssistEnabled)
            )
            .put(
                "capabilities",
                JSONObject()
                    .put("usage_access", capabilities.usageAccessGranted)
                    .put("activity_recognition", capabilities.activityRecognitionGranted)
                    .put("accessibility_service", capabilities.accessibilityServiceEnabled)
                    .put("device_admin", capabilities.deviceAdminGranted)
                    .put("notifications", capabilities.notificationsGranted)
                    .put("battery_optimization_ignored", capabilities.batteryOptimizationIgnored)
                    .put("ready", capabilities.isReadyForNightGuard())
                    .put("next_missing", capabilities.nextMissingCapability()?.name ?: "NONE")
            )

        // Motion and pose scores, foreground duration and the reasons list appear only in
        // latest_snapshot. Event objects carry none of these fields.
        if (snapshot != null) {
            root.put(
                "latest_snapshot",
                JSONObject()
                    .put("updated_at", formatTime(snapshot.updatedAtMillis))
                    .put("updated_at_epoch_millis", snapshot.updatedAtMillis)
                    .put("status", snapshot.statusText)
                    .put("foreground_app", packageLabel(snapshot.foregroundApp))
                    .put("foreground_duration_seconds", snapshot.foregroundDurationSeconds)
                    .put("inactive_duration_seconds", snapshot.inactiveDurationSeconds)
                    .put("foreground_observation_source", snapshot.foregroundObservationSource.name)
                    .put("foreground_observation_confidence", snapshot.foregroundObservationConfidence)
                    .put("foreground_observation_trusted", snapshot.foregroundObservationTrusted)
                    .put("activity", snapshot.activityState.name)
                    .put("motion_score", snapshot.motionScore)
                    .put("pose_delta_score", snapshot.poseDeltaScore)
                    .put("battery_percent", snapshot.batteryPercent)
                    .put("confirmation_rounds", snapshot.confirmationRounds)
                    .put("warning_remaining_seconds", snapshot.warningRemainingSeconds ?: JSONObject.NULL)
                    .put("decision_kind", snapshot.decisionKind?.name ?: JSONObject.NULL)
                    .put("decision_state", snapshot.decisionState?.name ?: JSONObject.NULL)
                    .put("reason_code", snapshot.reasonCode ?: JSONObject.NULL)
                    .put("reasons", JSONArray(snapshot.reasons))
            )
        }

        root.put(
            "events",
            JSONArray().apply {
                // Events are written in the order the view model returned them. Import sorts them
                // again by time, so nothing depends on this order.
                events.forEach { event ->
                    put(
                        JSONObject()
                            .put("updated_at", formatTime(event.updatedAtMillis))
                            .put("updated_at_epoch_millis", event.updatedAtMillis)
                            .put("status", event.statusText)
                            .put("foreground_app", packageLabel(event.foregroundApp))
                            .put("inactive_duration_seconds", event.inactiveDurationSeconds)
                            .put("foreground_observation_source", event.foregroundObservationSource.name)
                            .put("foreground_observation_confidence", event.foregroundObservationConfidence)
                            .put("foreground_observation_trusted", event.foregroundObservationTrusted)
                            .put("activity", event.activityState.name)
                            .put("battery_percent", event.batteryPercent)
                            .put("confirmation_rounds", event.confirmationRounds)
                            .put("decision_kind", event.decisionKind?.name ?: JSONObject.NULL)
                            .put("decision_state", event.decisionState?.name ?: JSONObject.NULL)
                            .put("reason_code", event.reasonCode ?: JSONObject.NULL)
                            .put("warning_remaining_seconds", event.warningRemainingSeconds ?: JSONObject.NULL)
                    )
                }
            }
        )

        // Indent of 2 keeps the shared file readable. The import parses indented and compact JSON
        // alike.
        return root.toString(2)
    }

    /**
     * Throws on malformed JSON, an unsupported schema, a record with neither a positive epoch nor
     * parsable updated_at text, or zero events, and the caller turns any of these into one toast.
     * Missing optional fields fall back: numbers to 0, activity to UNKNOWN, source to NONE, and
     * decision, reason and warning to null.
     */
    private fun parseRuntimeImportPayload(jsonText: String): RuntimeImportPayload {
        val root = JSONObject(jsonText)
        // A document without schema_version counts as version 1. Version 0, or 5 and above, fails
        // the require.
        val schemaVersion = root.optInt("schema_version", 1)
        require(schemaVersion in setOf(1, 2, 3, 4)) {
            "Unsupported schema version: $schemaVersion"
        }
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        // Prefers the epoch field; falls back to the formatted local time.
        fun parseMillis(container: JSONObject): Long {
            // Example: an epoch of 5000 is returned as is. An epoch of 0, a negative value or a
            // missing value falls back to the updated_at text, which is read in the current system
            // zone, so a file parsed in another zone shifts by the difference between the zone
            // offsets.
            val epoch = container.optLong("updated_at_epoch_millis", -1L)
            if (epoch > 0L) {
                return epoch
            }
            val updatedAt = container.optString("updated_at")
            require(updatedAt.isNotBlank()) { "Missing updated_at in import payload" }
            return LocalDateTime.parse(updatedAt, formatter)
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
        }

        // A missing or non-object latest_snapshot leaves the snapshot null. The import still
        // succeeds as long as events are present.
        val parsedSnapshot = root.optJSONObject("latest_snapshot")?.let { snapshotJson ->
            val reasons = buildList {
                // Entries are trimmed and blank ones dropped, so a reasons array of " a " and ""
                // yields just "a".
                val reasonsArray = snapshotJson.optJSONArray("reasons") ?: JSONArray()
                for (index in 0 until reasonsArray.length()) {
                    val text = reasonsArray.optString(index).trim()
                    if (text.isNotBlank()) {
                        add(text)
                    }
                }
            }
            // A blank or unrecognised source name becomes NONE, and that value also drives the
            // trusted fallback below.
            val observationSource = parseObservationSource(snapshotJson.optString("foreground_observation_source").takeIf { it.isNotBlank() })
            // The "-" placeholder that export writes for a missing app maps back to null. Aliases
            // such as app_1 stay as they are, because the document does not contain the mapping
            // back to real package names.
            GuardRuntimeSnapshot(
                updatedAtMillis = parseMillis(snapshotJson),
                statusText = snapshotJson.optString("status", ""),
                foregroundApp = snapshotJson.optString("foreground_app").takeIf { it.isNotBlank() && it != "-" },
                foregroundDurationSeconds = snapshotJson.optInt("foreground_duration_seconds", 0),
                inactiveDurationSeconds = snapshotJson.optInt("inactive_duration_seconds", 0),
                foregroundObservationSource = observationSource,
                foregroundObservationConfidence = snapshotJson.optDouble("foreground_observation_confidence", 0.0),
                // Older payloads lack the trusted flag; derive it from the observation source.
                foregroundObservationTrusted = if (snapshotJson.has("foreground_observation_trusted") && !snapshotJson.isNull("foreground_observation_trusted")) {
                    snapshotJson.optBoolean("foreground_observation_trusted")
                } else {
                    // Example: an older snapshot with source EVENTS imports as trusted, while NONE
                    // or any source outside these three imports as untrusted.
                    observationSource == ForegroundObservationSource.EVENTS ||
                        observationSource == ForegroundObservationSource.USAGE_DELTA ||
                        observationSource == ForegroundObservationSource.CACHED_USAGE_HINT
                },
                activityState = parseActivityState(snapshotJson.optString("activity").takeIf(String::isNotBlank)),
                motionScore = snapshotJson.optDouble("motion_score", 0.0),
                poseDeltaScore = snapshotJson.optDouble("pose_delta_score", 0.0),
                batteryPercent = snapshotJson.optInt("battery_percent", 0),
                confirmationRounds = snapshotJson.optInt("confirmation_rounds", 0),
                warningRemainingSeconds = snapshotJson.takeIf {
                    // Becomes null when the key is missing or null, and a negative value is also
                    // dropped to null. A non-numeric value reads as 0 through optInt and is kept.
                    it.has("warning_remaining_seconds") && !it.isNull("warning_remaining_seconds")
                }?.optInt("warning_remaining_seconds")?.takeIf { it >= 0 },
                decisionKind = parseDecisionKind(snapshotJson.optString("decision_kind").takeIf(String::isNotBlank)),
                decisionState = parseGuardState(snapshotJson.optString("decision_state").takeIf(String::isNotBlank)),
                reasonCode = snapshotJson.takeUnless { it.isNull("reason_code") }?.optString("reason_code")?.takeIf(String::isNotBlank),
                reasons = reasons
            )
        }

        // A missing events array is treated as empty and then fails the final require. Entries
        // that are not objects are skipped without error.
        val eventsArray = root.optJSONArray("events") ?: JSONArray()
        val importedEvents = buildList {
            for (index in 0 until eventsArray.length()) {
                val eventJson = eventsArray.optJSONObject(index) ?: continue
                val observationSource = parseObservationSource(
                    eventJson.optString("foreground_observation_source").takeIf { it.isNotBlank() }
                )
                add(
                    GuardRuntimeEvent(
                        updatedAtMillis = parseMillis(eventJson),
                        statusText = eventJson.optString("status", ""),
                        foregroundApp = eventJson.optString("foreground_app").takeIf { it.isNotBlank() && it != "-" },
                        inactiveDurationSeconds = eventJson.optInt("inactive_duration_seconds", 0),
                        foregroundObservationSource = observationSource,
                        foregroundObservationConfidence = eventJson.optDouble("foreground_observation_confidence", 0.0),
                        foregroundObservationTrusted = if (eventJson.has("foreground_observation_trusted") && !eventJson.isNull("foreground_observation_trusted")) {
                            eventJson.optBoolean("foreground_observation_trusted")
                        } else {
                            // Same fallback as the snapshot: only EVENTS, USAGE_DELTA and
                            // CACHED_USAGE_HINT count as trusted when the flag is absent.
                            observationSource == ForegroundObservationSource.EVENTS ||
                                observationSource == ForegroundObservationSource.USAGE_DELTA ||
                                observationSource == ForegroundObservationSource.CACHED_USAGE_HINT
                        },
                        activityState = parseActivityState(eventJson.optString("activity").takeIf(String::isNotBlank)),
                        batteryPercent = eventJson.optInt("battery_percent", 0),
                        confirmationRounds = eventJson.optInt("confirmation_rounds", 0),
                        decisionKind = parseDecisionKind(eventJson.optString("decision_kind").takeIf(String::isNotBlank)),
                        decisionState = parseGuardState(eventJson.optString("decision_state").takeIf(String::isNotBlank)),
                        reasonCode = eventJson.takeUnless { it.isNull("reason_code") }?.optString("reason_code")?.takeIf(String::isNotBlank),
                        warningRemainingSeconds = eventJson.takeIf {
                            it.has("warning_remaining_seconds") && !it.isNull("warning_remaining_seconds")
                        }?.optInt("warning_remaining_seconds")?.takeIf { it >= 0 }
                    )
                )
            }
        }.sortedByDescending { it.updatedAtMillis }

        // Checked after sorting. A document that holds only a snapshot is rejected, so
        // replaceRuntimeEvents is not reached from this path with an empty log.
        require(importedEvents.isNotEmpty()) { "No events found in import payload" }
        return RuntimeImportPayload(
            schemaVersion = schemaVersion,
            snapshot = parsedSnapshot,
            eventsNewestFirst = importedEvents
        )
    }

    /**
     * A null or unknown name resolves to UNKNOWN instead of throwing. valueOf throws
     * IllegalArgumentException for names that are not constants, and runCatching absorbs it.
     */
    private fun parseActivityState(rawValue: String?): ActivityState {
        return runCatching { rawValue?.let(ActivityState::valueOf) }
            .getOrNull()
            ?: ActivityState.UNKNOWN
    }

    /**
     * Unlike the activity and source parsers, this one and parseGuardState return null for unknown
     * names, matching the nullable fields they fill.
     */
    private fun parseDecisionKind(rawValue: String?): DecisionKind? {
        return runCatching { rawValue?.let(DecisionKind::valueOf) }.getOrNull()
    }

    private fun parseGuardState(rawValue: String?): GuardState? {
        return runCatching { rawValue?.let(GuardState::valueOf) }.getOrNull()
    }

    /**
     * Falls back to NONE, which then counts as untrusted when the document has no trusted flag.
     */
    private fun parseObservationSource(rawValue: String?): ForegroundObservationSource {
        return runCatching { rawValue?.let(ForegroundObservationSource::valueOf) }
            .getOrNull()
            ?: ForegroundObservationSource.NONE
    }

    /**
     * Files accumulate in cache/exports with a stamp precise to the second. Two exports within the
     * same second share a name, and writeText replaces the earlier file.
     */
    private fun writeExportFile(fileExtension: String, content: String): File {
        val exportDir = File(cacheDir, "exports")
        if (!exportDir.exists()) {
            exportDir.mkdirs()
        }
        val stamp = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
            .format(Instant.now().atZone(ZoneId.systemDefault()))
        val exportFile = File(exportDir, "phone_sleep_guard_export_$stamp.$fileExtension")
        exportFile.writeText(content)
        return exportFile
    }

    /**
     * Matches the service by class name and requires a positive pid. It returns false when
     * ActivityManager is unavailable.
     */
    private fun isGuardServiceRunning(): Boolean {
        val activityManager = getSystemService(ActivityManager::class.java) ?: return false
        return activityManager.getRunningServices(Int.MAX_VALUE).any { service ->
            service.service.className == NightGuardService::class.java.name && service.pid > 0
        }
    }
}
