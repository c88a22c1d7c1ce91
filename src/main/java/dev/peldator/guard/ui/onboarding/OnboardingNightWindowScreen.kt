/*
 * Renders the second onboarding step, where the user picks one of four night-window presets. It
 * keeps no state of its own: the caller passes the current `selected` preset, each chip reports
 * its preset through `onSelect`, and the highlight and time card change only after the caller
 * passes a new `selected` back. `TimeDisplay` reads the chosen preset's start and end `ClockTime`
 * and formats each one through `asHhMm`. `PresetChip` draws one pill whose look depends only on
 * its `selected` flag.
 */
package dev.peldator.guard.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.peldator.guard.core.ClockTime
import dev.peldator.guard.data.NightWindowPreset
import dev.peldator.guard.ui.components.FoxCard
import dev.peldator.guard.ui.components.FoxIllustration
import dev.peldator.guard.ui.components.FoxPose
import dev.peldator.guard.ui.components.FoxPrimaryButton
import dev.peldator.guard.ui.components.FoxScaffold
import dev.peldator.guard.ui.components.FoxTopBar
import dev.peldator.guard.ui.theme.LocalMFColors
import dev.peldator.guard.ui.theme.MFRadius
import dev.peldator.guard.ui.theme.MFSpacing
import dev.peldator.guard.ui.theme.MFType

/**
 * 引导 step 2：夜间时段。
 *
 * 大标题（`MFType.displayM`）下方用 **FoxCard** 显示所选时段区间（[TimeDisplay]）；
 * 预设胶囊（[PresetChip]）横向排列可错行，底部是小狐插画。
 */
@Composable
fun OnboardingNightWindowScreen(
    selected: NightWindowPreset,
    onSelect: (NightWindowPreset) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    val colors = LocalMFColors.current
    // The next button calls `onNext` with no check, so the user can move on with whatever preset
    // is currently selected.
    FoxScaffold(
        topBar = { FoxTopBar(onBack = onBack, title = "2 / 3") },
        bottomBar = {
            Box(
                modifier = Modifier.padding(horizontal = MFSpacing.s6, vertical = MFSpacing.s4),
            ) {
                FoxPrimaryButton(
                    text = "下一步",
                    onClick = onNext,
                    trailingIcon = "→",
                )
            }
        },
    ) {
        // `fillMaxSize` gives the Column a bounded height, and the weighted Spacer further down
        // needs that bound to push the fox to the bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = MFSpacing.s6),
        ) {
            Text(
                text = "几点以后\n小狐来守夜？",
                color = colors.textPrimary,
                style = MFType.displayM,
            )
            Spacer(Modifier.height(MFSpacing.s2))
            Text(
                text = "只在这段时间里，它才会悄悄看看你是不是该睡啦。",
                color = colors.textTertiary,
                style = MFType.bodyM,
            )
            Spacer(Modifier.height(MFSpacing.s6))
            // The card is driven only by `selected`, so it redraws whenever the caller passes a
            // different preset.
            TimeDisplay(selected)
            Spacer(Modifier.height(MFSpacing.s5))
            // FlowRow moves chips that don't fit onto a new line, and `s2` spacing applies both
            // between chips and between lines.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(MFSpacing.s2),
                verticalArrangement = Arrangement.spacedBy(MFSpacing.s2),
            ) {
                // The chip labels are fixed strings and are not built from the preset's `start`,
                // so the card above shows times taken from the enum itself.
                PresetChip(
                    label = "早点睡 · 22:30",
                    selected = selected == NightWindowPreset.EARLY,
                    onClick = { onSelect(NightWindowPreset.EARLY) },
                )
                PresetChip(
                    label = "刚刚好 · 23:30",
                    selected = selected == NightWindowPreset.BALANCED,
                    onClick = { onSelect(NightWindowPreset.BALANCED) },
                )
                PresetChip(
                    label = "夜猫子 · 00:30",
                    selected = selected == NightWindowPreset.LATE,
                    onClick = { onSelect(NightWindowPreset.LATE) },
                )
                PresetChip(
                    label = "全天试试",
                    selected = selected == NightWindowPreset.TEST_ANYTIME,
                    onClick = { onSelect(NightWindowPreset.TEST_ANYTIME) },
                )
            }
            // The weight takes whatever height is left after the text, card and chips, pinning the
            // illustration near the bottom. When the content above already fills the screen, this
            // spacer gets no height.
            Spacer(Modifier.weight(1f))
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                FoxIllustration(
                    pose = FoxPose.LyingBack,
                    size = 160.dp,
                    periodMillis = 3800,
                )
            }
            Spacer(Modifier.height(MFSpacing.s8))
        }
    }
}

@Composable
private fun TimeDisplay(preset: NightWindowPreset) {
    val colors = LocalMFColors.current
    // FoxCard 包中央时间胶囊（纯展示，无独立点击热区）。
    FoxCard(
        shape = MFRadius.xl,
    ) {
        // BoxWithConstraints gives the card's real width as `maxWidth`, so the numeral size can
        // follow the space that is actually available.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // For example, a card 320dp wide is under 340dp and gets 40sp numerals, while a 360dp
            // card keeps the default `numeralDisplay` size.
            val numeralStyle =
                if (maxWidth < 340.dp) {
                    MFType.numeralDisplay.copy(fontSize = 40.sp, lineHeight = 46.sp)
                } else {
                    MFType.numeralDisplay
                }
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(MFSpacing.s2),
            ) {
                // Both time Texts use `weight(1f)`, so they split the width left after the `~`
                // equally. This keeps the tilde centred whatever the digits are.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With `maxLines = 1` and `Clip`, a time that is too wide is cut off at the
                    // edge and never wraps to a second line.
                    Text(
                        text = preset.start.asHhMm(),
                        modifier = Modifier.weight(1f),
                        color = colors.accentPrimary,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Clip,
                        style = numeralStyle,
                    )
                    Text(
                        text = "~",
                        modifier = Modifier.padding(horizontal = MFSpacing.s1),
                        color = colors.textTertiary,
                        textAlign = TextAlign.Center,
                        style = MFType.headingL,
                    )
                    Text(
                        text = preset.end.asHhMm(),
                        modifier = Modifier.weight(1f),
                        color = colors.accentPrimary,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Clip,
                        style = numeralStyle,
                    )
                }
                // 两端语义说明行。
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = MFSpacing.s3),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = "🌙 收手机",
                        color = colors.textTertiary,
                        style = MFType.caption,
                    )
                    Text(
                        text = "☀️ 起床",
                        color = colors.textTertiary,
                        style = MFType.caption,
                    )
                }
            }
        }
    }
}

/**
 * `%02d` pads each part to two digits: hour 0 and minute 30 become "00:30", and hour 23 and minute
 * 5 become "23:05".
 */
private fun ClockTime.asHhMm(): String = "%02d:%02d".format(hour, minute)

@Composable
private fun PresetChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Only the `selected` flag changes the chip's look, and it sets the fill, text colour and
    // border together.
    val colors = LocalMFColors.current
    // 未选中时背景透明。
    val background = if (selected) colors.accentPrimary.copy(alpha = 0.14f) else Color.Transparent
    val contentColor = if (selected) colors.accentPrimary else colors.textSecondary
    val borderColor = if (selected) colors.accentPrimary else colors.borderSubtle
    // Modifier order matters here. `clip` comes before `background`, so the fill follows the
    // rounded shape. `clickable` comes after `clip`, so the press ripple stays inside the pill.
    // `padding` comes last, so the padded area is part of the tap target.
    Box(
        modifier = Modifier
            .clip(MFRadius.full)
            .background(background)
            .border(1.dp, borderColor, MFRadius.full)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        // `TextAlign.Center` only matters when a label wraps, because the Box sizes itself to fit
        // the text.
        Text(text = label, color = contentColor, style = MFType.bodyS, textAlign = TextAlign.Center)
    }
}
