/*
 * Draws the guard home dashboard from four inputs: settings, a capability snapshot, an optional
 * runtime snapshot and the armed flag. GuardHomeScreen stacks the sections in one scrolling column
 * and passes the inputs down to the private composables GreetingHeader, GuardStateCard and
 * StatCell. Taken together, the armed flag and capabilities.isReadyForNightGuard() choose which
 * callback the call-to-action button can fire. The runtime snapshot's decision-state name and
 * warning countdown choose the fox pose and the greeting subtitle.
 * IntensityUiPolicy.of(settings.intensityLevel) is resolved here and again inside the state card,
 * so both places reflect the same tier.
 */
package dev.peldator.guard.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.peldator.guard.core.IntensityUiPolicy
import dev.peldator.guard.data.GuardRuntimeSnapshot
import dev.peldator.guard.data.GuardSettings
import dev.peldator.guard.permissions.GuardCapabilitySnapshot
import dev.peldator.guard.ui.components.FoxCard
import dev.peldator.guard.ui.components.FoxPrimaryButton
import dev.peldator.guard.ui.components.FoxSecondaryButton
import dev.peldator.guard.ui.components.FoxIllustration
import dev.peldator.guard.ui.components.FoxPose
import dev.peldator.guard.ui.components.TierBadge
import dev.peldator.guard.ui.theme.LocalMFColors
import dev.peldator.guard.ui.theme.MFColors
import dev.peldator.guard.ui.theme.MFSpacing
import dev.peldator.guard.ui.theme.MFType

/**
 * Home screen — 守夜总览.
 *
 * Layout (top → bottom):
 *   1. Intensity snapshot strip (TierBadge + a one-liner from IntensityUiPolicy)
 *   2. Greeting header (state-aware)
 *   3. Fox illustration (pose follows the guard state)
 *   4. Status module (running state, night window, watched apps)
 *   5. Stat row (streak + average proxy)
 *   6. Primary CTA: permission guide, start guard or stop guard
 */
@Composable
fun GuardHomeScreen(
    settings: GuardSettings,
    capabilities: GuardCapabilitySnapshot,
    runtimeSnapshot: GuardRuntimeSnapshot?,
    serviceArmed: Boolean,
    onStartGuard: () -> Unit,
    onStopGuard: () -> Unit,
    onRunPermissionGuide: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalMFColors.current
    val scroll = rememberScrollState()
    // The policy is recomputed on each recomposition from the current tier. Its oneLiner is cut to
    // its first 16 characters for the badge suffix, and shorter lines pass through unchanged.
    val policy = IntensityUiPolicy.of(settings.intensityLevel)

    // verticalScroll comes before the horizontal padding, so the scroll container spans the full
    // width and only the content is inset.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = MFSpacing.s6),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(MFSpacing.s5))

        // 1. Snapshot strip — current tier + 1-line summary.
        TierBadge(
            level = settings.intensityLevel,
            suffix = policy.oneLiner.take(16),
        )

        Spacer(Modifier.height(MFSpacing.s3))

        // 2. Greeting
        GreetingHeader(serviceArmed, runtimeSnapshot, settings)

        Spacer(Modifier.height(MFSpacing.s5))

        // 3. Fox illustration (centered)
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The when takes the first branch that matches, so a disarmed service always shows
            // TeaSide, whatever decision state the snapshot holds.
            FoxIllustration(
                pose = when {
                    !serviceArmed -> FoxPose.TeaSide
                    // States are matched by enum constant name as strings, so a renamed constant
                    // falls through silently to StandFront. With a null snapshot or a null
                    // decisionState, the name is null, every check is false and the pose is
                    // StandFront.
                    runtimeSnapshot?.decisionState?.name in listOf("SHIELDED", "LOCKED") -> FoxPose.LyingSide
                    runtimeSnapshot?.decisionState?.name == "WARNING" -> FoxPose.LyingFront
                    runtimeSnapshot?.decisionState?.name in listOf("CONFIRMING", "SUSPECT") -> FoxPose.StandSide
                    else -> FoxPose.StandFront
                },
                size = 200.dp,
            )
        }

        Spacer(Modifier.height(MFSpacing.s5))

        // 4. Status module
        GuardStateCard(
            serviceArmed = serviceArmed,
            settings = settings,
            capabilities = capabilities,
            runtimeSnapshot = runtimeSnapshot,
        )

        Spacer(Modifier.height(MFSpacing.s3))

        // 5. Stat row
        Row(horizontalArrangement = Arrangement.spacedBy(MFSpacing.s2), verticalAlignment = Alignment.Top) {
            // Both cells get weight 1f, so after the s2 gap they split the row width evenly.
            StatCell(label = "连着早睡", value = "7", unit = "晚", modifier = Modifier.weight(1f))
            StatCell(label = "本周平均收手机", value = "23:18", unit = null, modifier = Modifier.weight(1f))
        }

        Spacer(Modifier.height(MFSpacing.s5))

        // 6. Primary CTA
        if (!capabilities.isReadyForNightGuard()) {
            // Readiness is checked before the armed flag. An armed service whose capabilities are
            // no longer ready still shows the permission guide, and in that case neither start nor
            // stop is offered.
            FoxPrimaryButton(text = "先把小狐要的权限开一下 →", onClick = onRunPermissionGuide)
            Spacer(Modifier.height(MFSpacing.s2))
            Text(
                text = "这样它夜里才能稳稳陪着你。",
                modifier = Modifier.fillMaxWidth(),
                color = colors.textTertiary,
                style = MFType.caption,
                textAlign = TextAlign.Center,
            )
        } else if (!serviceArmed) {
            FoxPrimaryButton(text = "让小狐开始守夜", trailingIcon = "🌙", onClick = onStartGuard)
        } else {
            // This branch is reached only when capabilities are ready and the service is armed, so
            // the secondary button is the only way shown here to call onStopGuard.
            FoxSecondaryButton(text = "让小狐先歇会儿", onClick = onStopGuard)
        }

        // Leaves s20 of space after the button at the end of the scrolling content.
        Spacer(Modifier.height(MFSpacing.s20))
    }
}

/**
 * Builds a two-line greeting: a small status line chosen only by the armed flag, and a large
 * subtitle that also depends on the runtime snapshot.
 */
@Composable
private fun GreetingHeader(
    serviceArmed: Boolean,
    runtimeSnapshot: GuardRuntimeSnapshot?,
    settings: GuardSettings,
) {
    val colors = LocalMFColors.current
    val greeting1 = when {
        serviceArmed -> "小狐已经趴好啦"
        else -> "小狐在等你点头"
    }
    // The branch order gives priority to disarmed, then to an active countdown, then to the
    // night-window label. For example, an armed service with 45 remaining seconds shows the
    // countdown text with 45, even though the window label is available.
    val greeting2 = when {
        !serviceArmed -> "今晚几点开始守夜？"
        // A non-null result from the safe call proves that runtimeSnapshot is non-null. That lets
        // the template below read it without ?. and print the raw second count.
        runtimeSnapshot?.warningRemainingSeconds != null ->
            "还有 ${runtimeSnapshot.warningRemainingSeconds} 秒就收手机啦"
        else -> "守夜中 · ${settings.nightWindowPreset.label}"
    }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = greeting1, color = colors.textTertiary, style = MFType.bodyM)
        Text(text = greeting2, color = colors.textPrimary, style = MFType.displayM)
    }
}

/**
 * Summarises the guard inside a FoxCard: an armed dot and label, the tier's warning rules, the
 * night window, the watched-app count and an optional red hint about permissions.
 */
@Composable
private fun GuardStateCard(
    serviceArmed: Boolean,
    settings: GuardSettings,
    capabilities: GuardCapabilitySnapshot,
    runtimeSnapshot: GuardRuntimeSnapshot?,
) {
    val colors = LocalMFColors.current
    FoxCard {
        Column(verticalArrangement = Arrangement.spacedBy(MFSpacing.s2)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Box(
                    modifier = Modifier.size(10.dp).clip(CircleShape).background(
                        if (serviceArmed) MFColors.success else colors.textTertiary,
                    ),
                )
                Spacer(Modifier.size(MFSpacing.s2))
                Text(
                    text = if (serviceArmed) "正在陪你" else "今晚还没上岗",
                    color = if (serviceArmed) MFColors.success else colors.textSecondary,
                    style = MFType.headingM,
                )
                // The weighted spacer takes up the leftover row width and pushes the policy
                // caption to the right edge.
                Spacer(Modifier.weight(1f))
                val policy = IntensityUiPolicy.of(settings.intensityLevel)
                // When the tier skips the warning flow, warningRounds and maxSnoozeCount are not
                // shown at all.
                Text(
                    text = if (policy.skipsWarningFlow) "到点就收手机"
                           else "提醒 ${policy.warningRounds} 次 · 最多赖 ${policy.maxSnoozeCount} 次",
                    color = colors.textTertiary,
                    style = MFType.caption,
                )
            }
            Text(
                text = "守夜时段：${settings.nightWindowPreset.label}",
                color = colors.textSecondary,
                style = MFType.bodyS,
            )
            // Shows the size of enabledAppIds. Zero is printed as-is and has no special wording.
            Text(
                text = "陪看的 App：${settings.enabledAppIds.size} 个",
                color = colors.textSecondary,
                style = MFType.bodyS,
            )
            // Uses the same readiness test as the main screen's button, so this hint appears
            // exactly when the permission guide button does.
            if (!capabilities.isReadyForNightGuard()) {
                Text(
                    text = "还有几样小开关没打开",
                    color = colors.textDanger,
                    style = MFType.bodyS,
                )
            }
        }
    }
}

/**
 * A labelled numeric tile; a null unit omits both the unit caption and its leading spacer.
 */
@Composable
private fun StatCell(label: String, value: String, unit: String?, modifier: Modifier = Modifier) {
    val colors = LocalMFColors.current
    FoxCard(modifier = modifier) {
        Column {
            Text(text = label, color = colors.textTertiary, style = MFType.caption)
            // Bottom alignment lines up the small unit caption with the bottom of the large
            // numeral instead of centring it.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(text = value, color = colors.textPrimary, style = MFType.numeralLarge)
                if (unit != null) {
                    Spacer(Modifier.size(MFSpacing.s1))
                    Text(text = unit, color = colors.textTertiary, style = MFType.caption)
                }
            }
        }
    }
}
