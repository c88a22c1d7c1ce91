/*
 * Renders the last onboarding screen, where the user picks one of the IntensityLevel entries for
 * tonight and then finishes. The screen keeps no state: the caller passes the current selection in
 * as `selected` and receives taps through `onSelect`, so the highlighted card changes only after
 * the caller recomposes with a new value. Each level gets a TierCard. The card reads
 * IntensityUiPolicy for the numbers it shows, picks its colours and copy by level, and passes
 * value pairs down through SpecRow to SpecCell.
 */
package dev.peldator.guard.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.peldator.guard.core.IntensityLevel
import dev.peldator.guard.core.IntensityUiPolicy
import dev.peldator.guard.ui.components.FoxPrimaryButton
import dev.peldator.guard.ui.components.FoxIllustration
import dev.peldator.guard.ui.components.FoxPose
import dev.peldator.guard.ui.components.FoxScaffold
import dev.peldator.guard.ui.components.FoxTopBar
import dev.peldator.guard.ui.theme.LocalMFColors
import dev.peldator.guard.ui.theme.MFRadius
import dev.peldator.guard.ui.theme.MFSpacing
import dev.peldator.guard.ui.theme.MFType

@Composable
fun OnboardingIntensityScreen(
    selected: IntensityLevel,
    onSelect: (IntensityLevel) -> Unit,
    onBack: () -> Unit,
    onFinish: () -> Unit,
) {
    val c = LocalMFColors.current

    FoxScaffold(
        topBar = {
            FoxTopBar(
                onBack = onBack,
                stepIndicator = "3 / 3",
            )
        },
        bottomBar = {
            Box(modifier = Modifier.padding(horizontal = MFSpacing.s6, vertical = MFSpacing.s4)) {
                // Finishing needs no extra check, because `selected` is non-null and some level is
                // always chosen.
                FoxPrimaryButton(
                    text = "今晚就这样",
                    onClick = onFinish,
                    trailingIcon = "🌙",
                )
            }
        },
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = MFSpacing.s6),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            FoxIllustration(
                pose = FoxPose.TeaSide,
                size = 108.dp,
                periodMillis = 2600,
            )

            Spacer(Modifier.height(MFSpacing.s2))

            Text(
                text = "今晚想让小狐\n管到多紧？",
                style = MFType.displayM,
                color = c.textPrimary,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(MFSpacing.s1))

            Text(
                text = "先选一个你舒服的，后面随时能改。",
                style = MFType.bodyM,
                color = c.textTertiary,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(MFSpacing.s4))

            // Cards appear in the enum's declaration order, and each is followed by a spacer, the
            // last one included. The lambda captures `level`, so each card reports its own entry.
            IntensityLevel.entries.forEach { level ->
                val isSelected = level == selected
                TierCard(
                    level = level,
                    selected = isSelected,
                    onSelect = { onSelect(level) },
                )
                Spacer(Modifier.height(MFSpacing.s2))
            }
        }
    }
}

@Composable
private fun TierCard(level: IntensityLevel, selected: Boolean, onSelect: () -> Unit) {
    val c = LocalMFColors.current
    // The policy supplies the warning-round, snooze and release values shown in the spec rows,
    // while the title, description and threshold text are fixed per level here.
    val policy = IntensityUiPolicy.of(level)
    // These `when` expressions have no `else` branch, so adding an IntensityLevel entry stops
    // compilation until every branch here and in thresholdLabel is extended.
    val tierColor = when (level) {
        IntensityLevel.LIGHT -> c.tierLight
        IntensityLevel.STANDARD -> c.tierStandard
        IntensityLevel.STRICT -> c.tierStrict
    }
    val borderColor = if (selected) c.accentPrimary else c.borderSubtle
    // A selected card gets the accent colour at 8% alpha as a tint instead of the plain surface
    // colour.
    val bg = if (selected) c.accentPrimary.copy(alpha = 0.08f) else c.bgSurface
    val (title, desc, foxQuote, icon) = when (level) {
        IntensityLevel.LIGHT -> IntensityCopy(
            title = "Light · 轻轻提醒",
            desc = "提醒一次，接下来你自己拿主意。",
            foxQuote = "「我先蹭蹭你，剩下的你决定。」",
            icon = "🪶",
        )
        IntensityLevel.STANDARD -> IntensityCopy(
            title = "Standard · 陪你收尾",
            desc = "先劝两轮，不行再帮你收手机，可赖 3 次。",
            foxQuote = "「再刷一会儿可以，但别把月亮刷没了。」",
            icon = "🌙",
        )
        IntensityLevel.STRICT -> IntensityCopy(
            title = "Strict · 到点就睡",
            desc = "一到点就合上屏，不给赖床机会。",
            foxQuote = "「不许熬啦，尾巴都困卷起来了。」",
            icon = "🔒",
        )
    }

    // Modifier order matters here. The clip comes before the background, so the fill follows the
    // rounded shape, and `clickable` comes before `padding`, so the whole card, padding included,
    // responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MFRadius.l)
            .background(bg)
            .border(1.5.dp, borderColor, MFRadius.l)
            .clickable(onClick = onSelect)
            .padding(MFSpacing.s4),
        horizontalArrangement = Arrangement.spacedBy(MFSpacing.s3),
        verticalAlignment = Alignment.Top,
    ) {
        // 单选圆点
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(CircleShape)
                .background(Color.Transparent)
                .border(2.dp, if (selected) c.accentPrimary else c.borderStrong, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The 10dp filled dot sits centred inside the 20dp ring and is drawn only for the
            // selected card.
            if (selected) {
                Box(
                    modifier = Modifier.size(10.dp).clip(CircleShape).background(c.accentPrimary),
                )
            }
        }

        // Weight 1 makes the text column take all the width left between the radio dot and the
        // trailing icon.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = MFType.headingM, color = c.textPrimary)
                // Only the STANDARD card carries the recommendation badge next to its title.
                if (level == IntensityLevel.STANDARD) {
                    Spacer(Modifier.width(MFSpacing.s2))
                    Box(
                        modifier = Modifier
                            .clip(MFRadius.xs)
                            .background(c.accentPrimary)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    ) {
                        Text("推荐", style = MFType.caption, color = c.accentOnPrimary)
                    }
                }
            }
            Spacer(Modifier.height(2.dp))
            Text(desc, style = MFType.bodyS, color = c.textTertiary)
            Spacer(Modifier.height(MFSpacing.s2))

            // spec 行
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Zero warning rounds gets its own label with an extra "direct" marker, while any
                // other count reads plainly, so 2 becomes "2 轮".
                SpecRow(
                    left = "提醒" to (if (policy.warningRounds == 0) "0 轮 · 直接" else "${policy.warningRounds} 轮"),
                    right = "延期" to snoozeLabel(policy),
                    valueColor = tierColor,
                    selected = selected,
                )
                SpecRow(
                    left = "解除" to policy.releaseMode.displayName,
                    right = "阈值" to thresholdLabel(level),
                    valueColor = tierColor,
                    selected = selected,
                )
            }

            Spacer(Modifier.height(MFSpacing.s2))
            Text(
                foxQuote,
                style = MFType.bodyS.copy(fontStyle = FontStyle.Italic),
                color = c.accentSoft,
            )
        }

        Text(icon, style = MFType.headingL)
    }
}

@Composable
private fun SpecRow(
    left: Pair<String, String>,
    right: Pair<String, String>,
    valueColor: Color,
    selected: Boolean,
) {
    val c = LocalMFColors.current
    // The tier colour reaches the values only on the selected card; unselected cards fall back to
    // textSecondary.
    val vc = if (selected) valueColor else c.textSecondary
    Row(horizontalArrangement = Arrangement.spacedBy(MFSpacing.s3), verticalAlignment = Alignment.Top) {
        // Both cells have weight 1, so each takes half the row and the right-hand labels of the
        // two rows line up.
        SpecCell(left.first, left.second, vc, Modifier.weight(1f))
        SpecCell(right.first, right.second, vc, Modifier.weight(1f))
    }
}

@Composable
private fun SpecCell(label: String, value: String, valueColor: Color, modifier: Modifier = Modifier) {
    val c = LocalMFColors.current
    Row(modifier = modifier, verticalAlignment = Alignment.Top) {
        Text(label, style = MFType.caption, color = c.textTertiary)
        Spacer(Modifier.width(MFSpacing.s1))
        // Values use a monospace font, so the numbers in stacked rows line up.
        Text(value, style = MFType.caption.copy(fontFamily = FontFamily.Monospace), color = valueColor)
    }
}

/**
 * A zero snooze count replaces the count-and-minutes text entirely. Otherwise both policy values
 * are shown, so a count of 3 with 5 minutes reads "3 次 · 5 分钟".
 */
private fun snoozeLabel(policy: IntensityUiPolicy): String = when {
    policy.maxSnoozeCount == 0 -> "不赖床"
    else -> "${policy.maxSnoozeCount} 次 · ${policy.snoozeMinutes} 分钟"
}

/**
 * The threshold label depends only on the level, not on any policy value.
 */
private fun thresholdLabel(level: IntensityLevel): String = when (level) {
    IntensityLevel.LIGHT -> "最松"
    IntensityLevel.STANDARD -> "刚刚好"
    IntensityLevel.STRICT -> "最紧"
}

/**
 * Returns `block(this)` when `condition` is true, and otherwise returns the receiver unchanged.
 */
private fun String.letIf(condition: Boolean, block: (String) -> String): String =
    if (condition) block(this) else this
