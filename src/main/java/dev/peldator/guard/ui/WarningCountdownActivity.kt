/*
 * Shows a full-screen countdown sheet driven by a tier and a wall-clock deadline, both read from
 * the launching intent. The activity parses both extras in onCreate and passes them to
 * WarningSheet. WarningSheet derives a UI policy from the tier, and that policy decides whether
 * snooze is offered and which progress label appears. Each of the three buttons builds a
 * NightGuardService intent, starts the service with it and finishes the activity. The countdown
 * only changes what is drawn; nothing in this file acts when it reaches zero.
 */
package dev.peldator.guard.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import dev.peldator.guard.core.IntensityLevel
import dev.peldator.guard.core.IntensityUiPolicy
import dev.peldator.guard.service.NightGuardService
import dev.peldator.guard.ui.components.FoxGhostButton
import dev.peldator.guard.ui.components.FoxIllustration
import dev.peldator.guard.ui.components.FoxPose
import dev.peldator.guard.ui.components.FoxPrimaryButton
import dev.peldator.guard.ui.components.FoxSecondaryButton
import dev.peldator.guard.ui.components.TierBadge
import dev.peldator.guard.ui.theme.LocalMFColors
import dev.peldator.guard.ui.theme.MFRadius
import dev.peldator.guard.ui.theme.MFSpacing
import dev.peldator.guard.ui.theme.MFType
import dev.peldator.guard.ui.theme.PeldaTorGuardTheme

import kotlinx.coroutines.delay

/**
 * 警告弹层：按 deadlineMillis 显示剩余秒数，并提供"睡觉 / 再赖 / 今晚放过"三个按钮。
 */
@Composable
private fun WarningSheet(
    tier: IntensityLevel,
    deadlineMillis: Long,
    onStayDown: () -> Unit,
    onSnooze: () -> Unit,
    onSkip: () -> Unit
) {
    val colors = LocalMFColors.current
    // The policy is looked up again only when the tier changes, not on every 250 ms recomposition.
    val policy = remember(tier) { IntensityUiPolicy.of(tier) }
    // 每 250ms 刷新一次当前时间，驱动倒计时重组
    val ticker by produceState(initialValue = System.currentTimeMillis(), key1 = deadlineMillis) {
        // The loop never ends by itself; produceState cancels it when the sheet leaves
        // composition, and restarts it when deadlineMillis changes because the deadline is the
        // key.
        while (true) {
            value = System.currentTimeMillis()
            delay(250)
        }
    }
    // Whole seconds left, truncated: a deadline 12,900 ms after ticker shows 12, 999 ms shows 0,
    // and a deadline already passed is clamped to 0 so the number never goes negative.
    val remaining = ((deadlineMillis - ticker).coerceAtLeast(0L) / 1000L).toInt()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bgScrim),
        contentAlignment = Alignment.TopStart
    ) {
        // The panel is pinned to the bottom through its own align modifier, so the scrim box's
        // TopStart alignment does not place it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(colors.bgRaised)
                .padding(horizontal = MFSpacing.s6, vertical = MFSpacing.s6),
            verticalArrangement = Arrangement.spacedBy(MFSpacing.s3),
            horizontalAlignment = Alignment.Start
        ) {
            // 把手
            Box(
                modifier = Modifier
                    .size(width = 36.dp, height = 4.dp)
                    .clip(MFRadius.full)
                    .background(colors.borderSubtle)
                    .align(Alignment.CenterHorizontally)
            )
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                FoxIllustration(pose = FoxPose.LyingFront, size = 80.dp, periodMillis = 2000)
                Spacer(Modifier.size(MFSpacing.s3))
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The badge suffix comes from roundLabel, which reads the same remembered
                    // policy.
                    TierBadge(tier, suffix = roundLabel(policy))
                    Spacer(Modifier.height(MFSpacing.s2))
                    Text(
                        text = "$remaining",
                        color = colors.accentPrimary,
                        style = MFType.numeralLarge
                    )
                    Text(text = "秒后合上屏", color = colors.textTertiary, style = MFType.caption)
                }
            }
            Text(
                text = "小狐看你眼睛\n都快眯起来啦。",
                color = colors.textPrimary,
                style = MFType.displayM
            )
            Text(
                text = "要不要先歇一歇？等会儿想看，还能再打开。",
                color = colors.textSecondary,
                style = MFType.bodyM
            )
            FoxPrimaryButton(text = "嗯，睡觉啦", onClick = onStayDown, trailingIcon = "→")
            // When snooze is allowed, the button and the limit caption both read their numbers
            // from the policy. Otherwise a fixed locked notice takes their place and onSnooze
            // cannot be reached from this sheet.
            if (policy.allowsSnooze) {
                FoxSecondaryButton(text = "再赖 ${policy.snoozeMinutes} 分钟", onClick = onSnooze)
                Text(
                    text = "今晚是 ${policy.tierTag} 模式 · 最多能赖 ${policy.maxSnoozeCount} 次",
                    color = colors.textTertiary,
                    style = MFType.caption,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(MFRadius.s)
                        .background(colors.bgSurface)
                        .border(1.dp, colors.borderSubtle, MFRadius.s)
                        .padding(MFSpacing.s3)
                ) {
                    Text(
                        text = "🔒 STRICT 模式今晚不赖床。再过一会儿，小狐就直接帮你合上屏。",
                        color = colors.textSecondary,
                        style = MFType.caption,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
            // The skip button is outside the if/else, so it appears whether or not snooze is
            // allowed.
            FoxGhostButton(text = "今晚先放过我", onClick = onSkip)
            Spacer(Modifier.height(MFSpacing.s3))
        }
    }
}

// 按 warningRounds 给出今晚进度的副标签
private fun roundLabel(policy: IntensityUiPolicy): String = when {
    // skipsWarningFlow is checked first, so it wins even when warningRounds is 1 or 2. Any other
    // round count, such as 0 or 3, falls through to the gentle-reminder label.
    policy.skipsWarningFlow -> "到点就收手机"
    policy.warningRounds == 1 -> "今晚这一声"
    policy.warningRounds == 2 -> "第 1 / 2 声"
    else -> "轻轻提醒"
}

/**
 * Full-screen warning that NightGuardService's warning notification opens over the lock screen.
 * Each button sends its intent to the service and closes the screen.
 */
class WarningCountdownActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is an ordinal indexed straight into IntensityLevel.entries, so it must lie
        // inside that range. A missing extra falls back to STANDARD.
        val tier = IntensityLevel.entries[intent.getIntExtra(EXTRA_TIER, IntensityLevel.STANDARD.ordinal)]
        // If no deadline is supplied, the deadline becomes the moment of creation, so the sheet
        // shows 0 from its first frame.
        val deadlineMillis = intent.getLongExtra(EXTRA_DEADLINE_MILLIS, System.currentTimeMillis())
        setContent {
            PeldaTorGuardTheme(true) {
                // Each lambda captures the activity as the Context for building the service
                // intent, and routes it through sendToGuard.
                WarningSheet(
                    tier = tier,
                    deadlineMillis = deadlineMillis,
                    onStayDown = { sendToGuard(NightGuardService.acceptLockIntent(this)) },
                    onSnooze = { sendToGuard(NightGuardService.snoozeIntent(this)) },
                    onSkip = { sendToGuard(NightGuardService.skipTonightIntent(this)) },
                )
            }
        }
    }

    /**
     * Every button goes through this method, so every choice both reaches the service and closes
     * the screen.
     */
    private fun sendToGuard(serviceIntent: Intent) {
        // The service is started before finish, so the choice is delivered even though the
        // activity closes right afterwards.
        startService(serviceIntent)
        finish()
    }

    /**
     * These keys are the contract for whoever launches this activity. The tier extra holds an int
     * ordinal and the deadline extra holds a long of epoch milliseconds.
     */
    companion object {
        /** IntensityLevel ordinal. */
        const val EXTRA_TIER = "dev.peldator.guard.extra.TIER"
        /** Wall-clock time in milliseconds at which the countdown reaches zero. */
        const val EXTRA_DEADLINE_MILLIS = "dev.peldator.guard.extra.DEADLINE_MILLIS"
    }
}
