/*
 * Four pill or card-shaped clickable composables, each reading its palette from LocalMFColors at
 * composition time and picking colors from enabled or selected before building one Box. Modifier
 * order matters in every chain: clip comes before background and clickable, so the fill and the
 * press ripple stay inside the shape. Padding comes last, so the padded area is also part of the
 * touch area. The only shared state is the theme composition local; clicks go straight to the
 * caller's onClick.
 */
package dev.peldator.guard.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.peldator.guard.ui.theme.LocalMFColors
import dev.peldator.guard.ui.theme.MFRadius
import dev.peldator.guard.ui.theme.MFSpacing
import dev.peldator.guard.ui.theme.MFType

/**
 * 按鈕元件,圓角 pill。
 *
 *   - FoxPrimaryButton:主要動作 — accent 填滿 + elevation
 *   - FoxSecondaryButton:次要動作 — 透明底
 *   - FoxGhostButton:第三選項 — 無底,只文字
 *   - FoxOutlineBox:選擇卡片 — border + 選中時 accent
 */

/** Primary:accent 填滿,圓角 full(pill)。 */
@Composable
fun FoxPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    trailingIcon: String? = null,
) {
    val colors = LocalMFColors.current
    // When disabled, the fill switches to the disabled text color and the label to the base
    // background color, so a disabled button still shows a solid pill.
    val bg = if (enabled) colors.accentPrimary else colors.textDisabled
    val fg = if (enabled) colors.accentOnPrimary else colors.bgBase

    // The shadow is applied before clip, so the 8dp elevation is drawn outside the rounded
    // outline. heightIn comes before padding, so the 48dp minimum counts the padding inside it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .shadow(if (enabled) 8.dp else 0.dp, MFRadius.full)
            .clip(MFRadius.full)
            .background(bg)
            .clickable(enabled = enabled, onClick = onClick)
            .heightIn(min = 48.dp)
            .padding(horizontal = MFSpacing.s6, vertical = MFSpacing.s3),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MFSpacing.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Setting LocalContentColor lets any nested content that reads the ambient content
            // color pick up fg, not just the two Texts that pass it explicitly.
            CompositionLocalProvider(LocalContentColor provides fg) {
                // ProvideTextStyle wraps only the label, which is why the trailing text passes
                // MFType.button itself.
                ProvideTextStyle(MFType.button) {
                    Text(text = text, color = fg)
                }
                // The trailing icon is plain text. When it is null, the Row has one child and the
                // s2 spacing adds no gap.
                trailingIcon?.let { Text(text = it, color = fg, style = MFType.button) }
            }
        }
    }
}

/**
 * Secondary — 透明底 pill,用在主按鈕旁的次要動作。
 */
@Composable
fun FoxSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = LocalMFColors.current
    val borderColor = if (enabled) colors.borderStrong else colors.textDisabled
    val fg = if (enabled) colors.textPrimary else colors.textDisabled

    // There is no shadow or fill here, only a 1dp border traced on the same pill shape as the
    // clip.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(MFRadius.full)
            .border(1.dp, borderColor, MFRadius.full)
            .clickable(enabled = enabled, onClick = onClick)
            .heightIn(min = 48.dp)
            .padding(horizontal = MFSpacing.s6, vertical = MFSpacing.s3),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = fg, style = MFType.button)
    }
}

/**
 * Ghost — 無底、無邊,只文字。
 */
@Composable
fun FoxGhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = LocalMFColors.current
    // Unlike the other buttons there is no heightIn, so the height is just the bodyM text plus
    // vertical padding.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(MFRadius.full)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = MFSpacing.s6, vertical = MFSpacing.s3),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (enabled) colors.textTertiary else colors.textDisabled,
            style = MFType.bodyM,
        )
    }
}

/**
 * 選擇卡片容器 — 1dp border + 選中時 1.5dp accent border + accent 底色 8% alpha。
 * 內部自由 content。
 */
@Composable
fun FoxOutlineBox(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    shape: RoundedCornerShape = MFRadius.l,
    contentPadding: PaddingValues = PaddingValues(MFSpacing.s4),
    content: @Composable () -> Unit,
) {
    val colors = LocalMFColors.current
    val borderColor = if (selected) colors.accentPrimary else colors.borderSubtle
    val bg = if (selected) colors.accentPrimary.copy(alpha = 0.08f) else Color.Transparent
    // A selected card thickens the border from 1dp to 1.5dp. It also swaps to the accent color and
    // gets a fill of accentPrimary at alpha 0.08.
    val borderWidth = if (selected) 1.5f.dp else 1.dp
    val border = BorderStroke(borderWidth, borderColor)

    // There is no enabled flag, so the box is always clickable. There is also no fillMaxWidth, so
    // its width comes from the caller's modifier or the content.
    Box(
        modifier = modifier
            .clip(shape)
            .background(bg)
            .border(border, shape)
            .clickable(onClick = onClick)
            .padding(contentPadding),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}
