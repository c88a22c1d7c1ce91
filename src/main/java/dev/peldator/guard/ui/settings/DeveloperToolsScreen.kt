/*
 * Renders a scrollable debug page from three inputs: the latest runtime snapshot, the logged event
 * list and a capability snapshot. It keeps no state besides the scroll position. Every row and
 * button forwards to a callback, so the caller decides what exporting, importing, clearing or
 * opening a setting does, and it must pass fresh values back in before the page changes. The
 * anonymize toggle works the same way: the row shows exportAnonymized and asks the caller to flip
 * it.
 */
package dev.peldator.guard.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.peldator.guard.data.GuardRuntimeEvent
import dev.peldator.guard.data.GuardRuntimeSnapshot
import dev.peldator.guard.permissions.GuardCapabilitySnapshot
import dev.peldator.guard.ui.components.FoxCard
import dev.peldator.guard.ui.components.FoxGhostButton
import dev.peldator.guard.ui.components.FoxInfoRow
import dev.peldator.guard.ui.components.FoxPrimaryButton
import dev.peldator.guard.ui.components.FoxScaffold
import dev.peldator.guard.ui.components.FoxSecondaryButton
import dev.peldator.guard.ui.components.FoxTopBar
import dev.peldator.guard.ui.theme.LocalMFColors
import dev.peldator.guard.ui.theme.MFSpacing
import dev.peldator.guard.ui.theme.MFType

/**
 * 调试与导出：最新信号读数、各项权限，以及小本本的导出 / 导入。每个动作都交给调用方执行。
 */
@Composable
fun DeveloperToolsScreen(
    capabilities: GuardCapabilitySnapshot,
    runtimeSnapshot: GuardRuntimeSnapshot?,
    runtimeEvents: List<GuardRuntimeEvent>,
    exportAnonymized: Boolean,
    onBack: () -> Unit,
    onExportAnonymizedChange: (Boolean) -> Unit,
    onExportRuntimeEvents: () -> Unit,
    onExportRuntimeEventsJson: () -> Unit,
    onImportRuntimeEventsJson: () -> Unit,
    onCopyRuntimeEvents: () -> Unit,
    onClearRuntimeEvents: () -> Unit,
    onRunPermissionGuide: () -> Unit,
    onOpenUsageAccess: () -> Unit,
    onRequestActivityRecognition: () -> Unit,
    onOpenDeviceAdmin: () -> Unit,
    onRequestNotifications: () -> Unit,
    onOpenBatteryOptimization: () -> Unit,
) {
    val colors = LocalMFColors.current
    // Remembered across recompositions, so the scroll offset survives a refreshed snapshot or
    // event list.
    val scroll = rememberScrollState()

    FoxScaffold(
        topBar = { FoxTopBar(title = "调试与导出", onBack = onBack) },
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = MFSpacing.s5),
        ) {
            // ── 信号读数 ──────────────────────────────
            FoxCard {
                Column(verticalArrangement = Arrangement.spacedBy(MFSpacing.s1)) {
                    Text("信号读数", color = colors.textPrimary, style = MFType.bodyL)
                    // A null snapshot means nothing has been saved yet, and one placeholder line
                    // replaces the five readings.
                    val lines = if (runtimeSnapshot == null) {
                        listOf("还没有读数，小狐上岗后这里才会有数。")
                    } else {
                        with(runtimeSnapshot) {
                            // Each reading is one string. Confidence and the motion scores print
                            // with two decimals, so 0.9 shows as 0.90. A null foreground app,
                            // decision kind, decision state or reason code prints as -, NONE,
                            // UNKNOWN or - respectively.
                            listOf(
                                statusText,
                                "前台 App：${foregroundApp ?: "-"}（${foregroundObservationSource.name} · " +
                                    "${if (foregroundObservationTrusted) "可信" else "不可信"} · " +
                                    "置信 ${"%.2f".format(foregroundObservationConfidence)}）",
                                "动作：${activityState.name} · 晃动 ${"%.2f".format(motionScore)} · " +
                                    "姿态变化 ${"%.2f".format(poseDeltaScore)}",
                                "电量 $batteryPercent% · 已确认 $confirmationRounds 轮",
                                "判定：${decisionKind?.name ?: "NONE"} / ${decisionState?.name ?: "UNKNOWN"}" +
                                    " · ${reasonCode ?: "-"}",
                            )
                        }
                    }
                    // The event count below is the size of whatever list the caller passes, not a
                    // field of the snapshot.
                    lines.forEach { Text(it, color = colors.textSecondary, style = MFType.bodyS) }
                    Text(
                        "小本本里记了 ${runtimeEvents.size} 条。",
                        color = colors.textTertiary,
                        style = MFType.caption,
                    )
                }
            }
            Spacer(Modifier.height(MFSpacing.s3))

            // ── 权限 ─────────────────────────────────
            // Only missing rows are tappable; accessibility has no callback here, so it only shows.
            FoxCard(contentPadding = PaddingValues(MFSpacing.s0)) {
                Column {
                    // The rows follow GuardCapability's guide order, with accessibility, which has
                    // no guide step, placed between activity recognition and device admin.
                    PermissionRow("📊", "使用情况访问", capabilities.usageAccessGranted, onOpenUsageAccess)
                    PermissionRow("🚶", "活动识别", capabilities.activityRecognitionGranted, onRequestActivityRecognition)
                    PermissionRow("🧭", "无障碍服务", capabilities.accessibilityServiceEnabled, null)
                    PermissionRow("🔒", "设备管理（合上屏）", capabilities.deviceAdminGranted, onOpenDeviceAdmin)
                    PermissionRow("🔔", "通知", capabilities.notificationsGranted, onRequestNotifications)
                    PermissionRow("🔋", "不受省电限制", capabilities.batteryOptimizationIgnored, onOpenBatteryOptimization)
                }
            }
            Spacer(Modifier.height(MFSpacing.s2))
            // Unlike the rows, this button stays active even when every grant is already present.
            FoxSecondaryButton(text = "跟着小狐把权限开一遍", onClick = onRunPermissionGuide)
            Spacer(Modifier.height(MFSpacing.s3))

            // ── 导出与导入 ────────────────────────────
            FoxCard(contentPadding = PaddingValues(MFSpacing.s0)) {
                // Each tap passes the negation of the current value, so the label changes only
                // after the caller stores it and recomposes with the new flag.
                FoxInfoRow(
                    icon = "🙈",
                    title = "导出时藏起包名",
                    subtitle = "包名会换成 app_1、app_2…",
                    value = if (exportAnonymized) "开着" else "关着",
                    onClick = { onExportAnonymizedChange(!exportAnonymized) },
                )
            }
            Spacer(Modifier.height(MFSpacing.s3))
            // The share action is the only primary button, and all five run their callback
            // directly on tap.
            Column(verticalArrangement = Arrangement.spacedBy(MFSpacing.s2)) {
                FoxPrimaryButton(text = "分享小本本（文字）", onClick = onExportRuntimeEvents)
                FoxSecondaryButton(text = "导出 JSON 文件", onClick = onExportRuntimeEventsJson)
                FoxSecondaryButton(text = "从剪贴板导入 JSON", onClick = onImportRuntimeEventsJson)
                FoxSecondaryButton(text = "复制到剪贴板", onClick = onCopyRuntimeEvents)
                FoxGhostButton(text = "清空小本本", onClick = onClearRuntimeEvents)
            }
            Spacer(Modifier.height(MFSpacing.s12))
        }
    }
}

/**
 * Shows 已开 or 还没开 and makes the row tappable only while the grant is missing; passing null for
 * onOpen leaves a missing row inert, as the accessibility row is.
 */
@Composable
private fun PermissionRow(icon: String, title: String, granted: Boolean, onOpen: (() -> Unit)?) {
    FoxInfoRow(
        icon = icon,
        title = title,
        value = if (granted) "已开" else "还没开",
        onClick = if (granted) null else onOpen,
    )
}
