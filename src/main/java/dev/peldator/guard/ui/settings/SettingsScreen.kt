/*
 * Renders the settings page as one vertically scrolling column: a title, then section headers,
 * each followed by a bordered card and sometimes a tip line. The screen keeps no state of its own.
 * Every selection is read from the GuardSettings passed in, and every tap goes up through a
 * callback, so the chips change only when the caller supplies new settings. The three main blocks
 * share one layout: an icon, a title, a right-aligned summary and a set of chips drawn by
 * ToggleChip, which bases its look on a single Boolean. The rule-detail and developer rows only
 * invoke their callbacks, and the about card has no click handler.
 */
package dev.peldator.guard.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.peldator.guard.core.IntensityLevel
import dev.peldator.guard.core.IntensityUiPolicy
import dev.peldator.guard.data.GuardSettings
import dev.peldator.guard.data.NightWindowPreset
import dev.peldator.guard.data.ShortVideoAppPreset
import dev.peldator.guard.ui.components.FoxInfoRow
import dev.peldator.guard.ui.components.FoxSectionHeader
import dev.peldator.guard.ui.components.FoxWhyTip
import dev.peldator.guard.ui.foxemist.EmistAnchorIds
import dev.peldator.guard.ui.foxemist.EmistAssetMode
import dev.peldator.guard.ui.foxemist.compose.EmistAvatar
import dev.peldator.guard.ui.foxemist.compose.EmistSlot
import dev.peldator.guard.ui.foxemist.compose.EmistSlotLayer
import dev.peldator.guard.ui.foxemist.emistSlotIntention
import dev.peldator.guard.ui.theme.LocalMFColors
import dev.peldator.guard.ui.theme.MFRadius
import dev.peldator.guard.ui.theme.MFSpacing
import dev.peldator.guard.ui.theme.MFType

/**
 * 护夜·设置：App、时段、强弱三项主设置，外加进阶规则、调试入口与关于。
 */
@Composable
fun SettingsScreen(
    settings: GuardSettings,
    onToggleApp: (ShortVideoAppPreset) -> Unit,
    onSelectNightWindow: (NightWindowPreset) -> Unit,
    onSelectIntensity: (IntensityLevel) -> Unit,
    onOpenRuleDetail: () -> Unit,
    onOpenDeveloperTools: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each composable in this file reads its colors from the LocalMFColors composition local
    // instead of receiving them as a parameter.
    val palette = LocalMFColors.current
    // The scroll state is remembered, so the scroll position survives recomposition, and content
    // taller than the viewport can be scrolled.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(MFSpacing.s5))
        Text(
            text = "小狐偏好",
            modifier = Modifier.padding(horizontal = MFSpacing.s5),
            color = palette.textPrimary,
            style = MFType.displayM,
        )
        Spacer(Modifier.height(MFSpacing.s4))

        FoxSectionHeader(text = "今晚怎么守")
        // The three blocks stack inside one card, with a Divider between each pair, so they read
        // as a single group.
        GroupCard {
            // The block receives the raw set of enabled ids and works out both the count and each
            // chip's state from it.
            AppsSettingBlock(
                selected = settings.enabledAppIds,
                onToggle = onToggleApp,
            )
            Divider()
            TimeSettingBlock(
                selected = settings.nightWindowPreset,
                onSelect = onSelectNightWindow,
            )
            Divider()
            IntensitySettingBlock(
                selected = settings.intensityLevel,
                onSelect = onSelectIntensity,
            )
        }
        FoxWhyTip("它只会在你选的 App 和时段里出现，别的时候乖乖打盹。")

        FoxSectionHeader(text = "再细一点")
        // This card holds one row, and the rule-detail callback is forwarded to it unchanged.
        GroupCard {
            FoxInfoRow(
                icon = "🔧",
                title = "细一点的规则",
                subtitle = "缓冲时长 · 赖一下次数 · 电量保护",
                value = "进阶",
                onClick = onOpenRuleDetail,
            )
        }
        FoxWhyTip("每次只能赖 3 分钟，这里决定今晚最多能赖几回。")

        FoxSectionHeader(text = "小实验室")
        // This row has no value text, so only its title, subtitle and icon are shown.
        GroupCard {
            FoxInfoRow(
                icon = "🧪",
                title = "调试与导出",
                subtitle = "信号读数 · 导入 / 导出小本本",
                onClick = onOpenDeveloperTools,
            )
        }

        FoxSectionHeader(text = "关于")
        GroupCard {
            // 静态文本，无 onClick。
            EmistSlot(
                anchorId = EmistAnchorIds.SETTINGS_ABOUT,
            ) {
                // The intention comes from the same anchor id as the enclosing slot, and the state
                // is read from EmistSlotLayer.sharedFoxState rather than created here.
                EmistAvatar(
                    intention = emistSlotIntention(
                        EmistAnchorIds.SETTINGS_ABOUT,
                    ),
                    assetMode = EmistAssetMode.FOX,
                    state = EmistSlotLayer.sharedFoxState,
                    size = 20.dp,
                )
            }
            Text(
                text = "护夜 Phone Sleep Guard · 轻量自律工具",
                modifier = Modifier.padding(MFSpacing.s4),
                color = palette.textSecondary,
                style = MFType.caption,
            )
        }
        // The bottom gap uses MFSpacing.s20, which is larger than the s5 gap used at the top.
        Spacer(Modifier.height(MFSpacing.s20))
    }
}

/**
 * Padding comes before clip and background, so the horizontal margin stays outside the card; clip
 * comes before background, so the fill follows the MFRadius.l corners, and the border uses the
 * same radius.
 */
@Composable
private fun GroupCard(content: @Composable () -> Unit) {
    val palette = LocalMFColors.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = MFSpacing.s5)
            .clip(MFRadius.l)
            .background(palette.bgSurface)
            .border(1.dp, palette.borderSubtle, MFRadius.l),
        contentAlignment = Alignment.TopStart,
    ) {
        // A Box lays its children on top of one another, so the inner Column is what stacks
        // several children vertically.
        Column(modifier = Modifier) { content() }
    }
}

/**
 * Draws a 1dp full-width line in the same borderSubtle color as the card border, so separators
 * match the card edge.
 */
@Composable
private fun Divider() {
    val palette = LocalMFColors.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(palette.borderSubtle),
    )
}

// ─── 监听 App ──────────────────────────────────────

@Composable
private fun AppsSettingBlock(
    selected: Set<String>,
    onToggle: (ShortVideoAppPreset) -> Unit,
) {
    // Multiple-choice block: any number of app chips can be on at the same time, because the
    // selection is a set.
    val palette = LocalMFColors.current
    Column(modifier = Modifier.padding(MFSpacing.s4)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("📱", style = MFType.bodyL)
            Spacer(Modifier.size(MFSpacing.s2))
            Text(
                text = "容易晚睡的 App",
                style = MFType.bodyL,
                color = palette.textPrimary,
            )
            // The weighted spacer takes all spare width, which pushes the summary text to the
            // right end of the row.
            Spacer(Modifier.weight(1f))
            // The summary is the size of the set, so two enabled ids show as "2 个".
            Text(
                text = "${selected.size} 个",
                style = MFType.caption,
                color = palette.textTertiary,
            )
        }
        Spacer(Modifier.height(MFSpacing.s2))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(MFSpacing.s2),
            verticalArrangement = Arrangement.spacedBy(MFSpacing.s2),
        ) {
            // Creates one chip per enum entry, in declaration order. A chip is shown as selected
            // when that preset's packageName is in the set. A tap passes the preset up, and the
            // caller decides how it is toggled. FlowRow wraps chips onto a new line when they do
            // not fit.
            ShortVideoAppPreset.entries.forEach { app ->
                ToggleChip(
                    label = app.displayName,
                    selected = app.packageName in selected,
                    onClick = { onToggle(app) },
                )
            }
        }
    }
}

// ─── 守夜时段 ─────────────────────────────────────────────

@Composable
private fun TimeSettingBlock(
    selected: NightWindowPreset,
    onSelect: (NightWindowPreset) -> Unit,
) {
    // Single-choice block: the header repeats the label of the current preset.
    val palette = LocalMFColors.current
    Column(modifier = Modifier.padding(MFSpacing.s4)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("⏰", style = MFType.bodyL)
            Spacer(Modifier.size(MFSpacing.s2))
            Text(
                text = "守夜时段",
                style = MFType.bodyL,
                color = palette.textPrimary,
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = selected.label,
                style = MFType.caption,
                color = palette.textTertiary,
            )
        }
        Spacer(Modifier.height(MFSpacing.s2))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(MFSpacing.s2),
            verticalArrangement = Arrangement.spacedBy(MFSpacing.s2),
        ) {
            // Each preset is compared with the one selected value, so at most one chip is shown as
            // selected.
            NightWindowPreset.entries.forEach { preset ->
                ToggleChip(
                    label = preset.label,
                    selected = selected == preset,
                    onClick = { onSelect(preset) },
                )
            }
        }
    }
}

// ─── 守护强弱 ─────────────────────────────────────────────

@Composable
private fun IntensitySettingBlock(
    selected: IntensityLevel,
    onSelect: (IntensityLevel) -> Unit,
) {
    // Single-choice block for the level; both the header tag and the footer line come from
    // IntensityUiPolicy for the current level.
    val palette = LocalMFColors.current
    Column(modifier = Modifier.padding(MFSpacing.s4)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("🦊", style = MFType.bodyL)
            Spacer(Modifier.size(MFSpacing.s2))
            Text(
                text = "小狐管得多紧",
                style = MFType.bodyL,
                color = palette.textPrimary,
            )
            Spacer(Modifier.weight(1f))
            // IntensityUiPolicy.of is called here and again for the footer, each time with the
            // same selected level.
            Text(
                text = IntensityUiPolicy.of(selected).tierTag,
                style = MFType.caption,
                color = palette.textTertiary,
            )
        }
        Spacer(Modifier.height(MFSpacing.s2))
        // Unlike the other blocks this uses a plain Row. Each chip gets weight(1f), so with three
        // levels each chip takes a third of the width left after spacing, and the chips never
        // wrap.
        Row(
            horizontalArrangement = Arrangement.spacedBy(MFSpacing.s2),
            verticalAlignment = Alignment.Top,
        ) {
            IntensityLevel.entries.forEach { level ->
                ToggleChip(
                    label = level.displayName,
                    selected = level == selected,
                    onClick = { onSelect(level) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        Spacer(Modifier.height(MFSpacing.s2))
        // The one-line description changes with the selection, because it is looked up from the
        // selected level on every recomposition.
        Text(
            text = IntensityUiPolicy.of(selected).oneLiner,
            style = MFType.caption,
            color = palette.textTertiary,
        )
    }
}

/**
 * Pill-shaped chip whose colors depend only on selected; it holds no state and reports taps
 * through onClick.
 */
@Composable
private fun ToggleChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalMFColors.current
    // A selected chip fills with the accent color at 14% alpha; an unselected chip is transparent,
    // so the card surface shows through.
    val bg = if (selected) palette.accentPrimary.copy(alpha = 0.14f) else Color.Transparent
    val fg = if (selected) palette.accentPrimary else palette.textSecondary
    val stroke = if (selected) palette.accentPrimary else palette.borderSubtle
    // The caller's modifier comes first so a weight applies to the whole chip. clip precedes
    // clickable so the ripple stays inside the pill. The padding comes after clickable, so the
    // padded area also responds to taps.
    Box(
        modifier = modifier
            .clip(MFRadius.full)
            .background(bg)
            .border(1.dp, stroke, MFRadius.full)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            style = MFType.caption,
            color = fg,
        )
    }
}
