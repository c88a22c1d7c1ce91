/*
 * Draws a bottom navigation bar with one selectable item per GuardTab entry, each made of a
 * hand-drawn icon above a caption label. FoxBottomNav lays out the translucent bar, a top divider
 * line, the row of items and a spacer for the system navigation bar inset. NavItem picks one tint
 * from whether its tab equals the current one and applies it to both the icon and the label.
 * NavIcon draws each glyph on a square canvas using fractions of its width and height, so shapes
 * scale with the canvas size. Taps only report the tapped tab through onSelect; the caller owns
 * the current tab and must pass it back for the highlight to move.
 */
package dev.peldator.guard.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import dev.peldator.guard.ui.theme.LocalMFColors
import dev.peldator.guard.ui.theme.MFSpacing
import dev.peldator.guard.ui.theme.MFType
import kotlin.math.cos
import kotlin.math.sin

/**
 * Glass bottom navigation with three tabs: Guard · Records · Settings. Each tab uses a 22x22dp
 * hairline-stroked custom glyph (no emoji) with a Caption label. Active tab tints the accent.
 */
@Composable
fun FoxBottomNav(
    current: GuardTab,
    onSelect: (GuardTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalMFColors.current
    // Background alpha 0.85 lets content behind the bar show through slightly.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.bgSurface.copy(alpha = 0.85f)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top hairline
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(colors.borderSubtle.copy(alpha = 0.5f)),
        )
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = MFSpacing.s5, vertical = MFSpacing.s3),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Item order follows the declaration order of GuardTab entries, and weight(1f) gives
            // every item an equal share of the row's width.
            GuardTab.entries.forEach { tab ->
                NavItem(
                    tab = tab,
                    active = tab == current,
                    onClick = { onSelect(tab) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // Bottom safe area
        Spacer(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
    }
}

@Composable
private fun NavItem(
    tab: GuardTab,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalMFColors.current
    // The same tint colours both the glyph and the label, so an item's icon and text always switch
    // together.
    val tint = if (active) colors.accentPrimary else colors.textTertiary
    // clickable comes before padding, so the vertical padding is part of the tap area.
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(vertical = MFSpacing.s1),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        NavIcon(tab, tint)
        Spacer(Modifier.size(2.dp))
        Text(tab.label, color = tint, style = MFType.caption)
    }
}

@Composable
private fun NavIcon(tab: GuardTab, color: Color) {
    Canvas(Modifier.size(22.dp)) {
        // Stroke width is converted to pixels for the current density; w and h are equal because
        // the canvas is square.
        val sw = 1.8.dp.toPx()
        val w = size.width
        val h = size.height
        when (tab) {
            GuardTab.Guard -> {
                // house-like outline: pointed top, flat bottom
                val p = Path().apply {
                    // Five points trace a pentagon: left eave, apex at top centre, right eave,
                    // then down and across the base; at w = h = 22px the apex sits at (11, 3.3).
                    moveTo(w * 0.1f, h * 0.55f)
                    lineTo(w * 0.5f, h * 0.15f)
                    lineTo(w * 0.9f, h * 0.55f)
                    lineTo(w * 0.9f, h * 0.9f)
                    lineTo(w * 0.1f, h * 0.9f)
                    close()
                }
                drawPath(p, color, style = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            GuardTab.Records -> {
                // calendar page: two binding ticks on top and a header line
                drawRoundRect(
                    color = color,
                    topLeft = Offset(w * 0.12f, h * 0.22f),
                    size = Size(w * 0.76f, h * 0.66f),
                    cornerRadius = CornerRadius(4.dp.toPx()),
                    style = Stroke(sw),
                )
                drawLine(color, Offset(w * 0.3f, h * 0.1f), Offset(w * 0.3f, h * 0.3f), sw, StrokeCap.Round)
                drawLine(color, Offset(w * 0.7f, h * 0.1f), Offset(w * 0.7f, h * 0.3f), sw, StrokeCap.Round)
                // Butt caps keep the header line's ends flush with the rectangle's left and right
                // sides at 12% and 88% of the width.
                drawLine(color, Offset(w * 0.12f, h * 0.42f), Offset(w * 0.88f, h * 0.42f), sw, StrokeCap.Butt)
            }
            GuardTab.Settings -> {
                // gear-ish: ring with 8 ticks
                drawCircle(color, radius = w * 0.22f, center = Offset(w / 2f, h / 2f), style = Stroke(sw))
                val ticks = 8
                for (i in 0 until ticks) {
                    // Each step adds 45 degrees: i = 0 points right, and i = 2 gives π/2, which
                    // points down because canvas y grows downward.
                    val ang = (i * 2.0 * Math.PI / ticks).toFloat()
                    // Ticks run from 0.28 to 0.38 of the width from the centre, outside the ring
                    // at 0.22, leaving a gap; at w = 22px that is 6.16px to 8.36px.
                    val x1 = w / 2f + cos(ang) * w * 0.28f
                    val y1 = h / 2f + sin(ang) * h * 0.28f
                    val x2 = w / 2f + cos(ang) * w * 0.38f
                    val y2 = h / 2f + sin(ang) * h * 0.38f
                    drawLine(color, Offset(x1, y1), Offset(x2, y2), sw, StrokeCap.Round)
                }
            }
        }
    }
}
