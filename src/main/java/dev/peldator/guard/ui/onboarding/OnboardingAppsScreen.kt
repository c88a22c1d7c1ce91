/*
 * Renders the first onboarding step, where the user picks which preset short-video apps to watch.
 * The screen keeps no selection state of its own: it reads the caller's set of selected package
 * names and reports each tap through onToggleApp with the tapped preset. The caller must update
 * that set and recompose before checkmarks and the count change. Every ShortVideoAppPreset entry
 * becomes one card in a two-column grid, marked selected when its packageName is in the set, while
 * onBack and onNext pass straight to the top bar and the button.
 */
package dev.peldator.guard.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.peldator.guard.data.ShortVideoAppPreset
import dev.peldator.guard.ui.components.FoxIllustration
import dev.peldator.guard.ui.components.FoxPose
import dev.peldator.guard.ui.components.FoxPrimaryButton
import dev.peldator.guard.ui.components.FoxScaffold
import dev.peldator.guard.ui.components.FoxTopBar
import dev.peldator.guard.ui.theme.LocalMFColors
import dev.peldator.guard.ui.theme.MFRadius
import dev.peldator.guard.ui.theme.MFSpacing
import dev.peldator.guard.ui.theme.MFType

@Composable
fun OnboardingAppsScreen(
    selectedPackages: Set<String>,
    onToggleApp: (ShortVideoAppPreset) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    val colors = LocalMFColors.current
    FoxScaffold(
        topBar = { FoxTopBar(onBack = onBack, stepIndicator = "1 / 3") },
        bottomBar = {
            Box(Modifier.padding(horizontal = MFSpacing.s6, vertical = MFSpacing.s4)) {
                // enabled follows selectedPackages.isNotEmpty(), so onNext cannot fire with zero
                // apps chosen; toggling off the only selected app disables the button again on the
                // next recomposition.
                FoxPrimaryButton(
                    text = "下一步",
                    onClick = onNext,
                    enabled = selectedPackages.isNotEmpty(),
                    trailingIcon = "→",
                )
            }
        },
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = MFSpacing.s6),
            verticalArrangement = Arrangement.Top,
        ) {
            FoxIllustration(pose = FoxPose.WalkBack, size = 72.dp)
            Spacer(Modifier.height(MFSpacing.s3))
            Text(
                "哪几个 App\n最会偷走困意？",
                color = colors.textPrimary,
                style = MFType.displayM,
            )
            Spacer(Modifier.height(MFSpacing.s2))
            Text(
                "先告诉小狐是哪几个，它只会在这些地方轻轻冒头。",
                color = colors.textTertiary,
                style = MFType.bodyM,
            )
            Spacer(Modifier.height(MFSpacing.s2))

            // 显示已选个数
            SelectionChipTotal(selectedPackages.size)

            Spacer(Modifier.height(MFSpacing.s4))

            // The grid takes the rest of the Column's height and scrolls by itself; with
            // GridCells.Fixed(2), an odd number of presets leaves the last row with one card in
            // the left cell.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(MFSpacing.s2),
                horizontalArrangement = Arrangement.spacedBy(MFSpacing.s2),
            ) {
                // Cards appear in enum declaration order, and a card counts as selected by
                // matching its packageName against the set, so two presets sharing a package name
                // would toggle and show together.
                val presets = ShortVideoAppPreset.entries
                items(presets) { p ->
                    AppCard(
                        preset = p,
                        selected = p.packageName in selectedPackages,
                        onToggle = { onToggleApp(p) },
                    )
                }
            }
        }
    }
}

/**
 * Draws a pill-shaped count badge: clipping to MFRadius.full before background shapes the 14%
 * accent tint, and padding last insets the text inside the tinted area.
 */
@Composable
private fun SelectionChipTotal(count: Int) {
    val colors = LocalMFColors.current
    Box(
        Modifier
            .clip(MFRadius.full)
            .background(colors.accentPrimary.copy(alpha = 0.14f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text("先圈了 $count 个 · 后面还能改", color = colors.accentPrimary, style = MFType.caption)
    }
}

/**
 * One toggleable card whose border colour and background both come from selected: accent border on
 * an 8% accent tint when chosen, subtle border on the surface colour otherwise.
 */
@Composable
private fun AppCard(
    preset: ShortVideoAppPreset,
    selected: Boolean,
    onToggle: () -> Unit,
) {
    val colors = LocalMFColors.current
    val ring = if (selected) colors.accentPrimary else colors.borderSubtle
    val bg = if (selected) colors.accentPrimary.copy(alpha = 0.08f) else colors.bgSurface
    // Modifier order matters here: clip comes before background and clickable so the tint and
    // press ripple stay inside the rounded shape, and padding comes after clickable so the whole
    // card, padding included, takes taps.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(MFRadius.l)
            .background(bg)
            .border(1.5.dp, ring, MFRadius.l)
            .clickable(onClick = onToggle)
            .padding(MFSpacing.s3),
    ) {
        // 右上角的勾
        if (selected) {
            // The check badge is composed only while selected, so unselected cards hold no badge
            // element at all; it sits in the top-end corner of the padded area.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(colors.accentPrimary),
                contentAlignment = Alignment.Center,
            ) {
                Text("✓", color = colors.accentOnPrimary, style = MFType.caption)
            }
        }
        Column(
            Modifier.fillMaxWidth().padding(top = MFSpacing.s2),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // App 首字母占位图标
            Box(
                Modifier
                    .size(44.dp)
                    .clip(MFRadius.m)
                    .background(colors.bgRaised),
                contentAlignment = Alignment.Center,
            ) {
                // take(1) gives the first character of displayName as a letter icon; an empty
                // displayName gives an empty string and a blank box.
                Text(preset.displayName.take(1), color = colors.textPrimary, style = MFType.headingM)
            }
            Spacer(Modifier.height(MFSpacing.s2))
            Text(preset.displayName, color = colors.textPrimary, style = MFType.bodyM, textAlign = TextAlign.Center)
            Spacer(Modifier.height(2.dp))
            Text(
                preset.helperText,
                color = colors.textTertiary,
                style = MFType.caption,
                textAlign = TextAlign.Center,
            )
        }
    }
}
