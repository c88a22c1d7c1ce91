/*
 * Two composables build list-style rows from the theme's colors, spacing, radius and text styles,
 * with colors read from LocalMFColors. FoxInfoRow shows a tinted icon tile, a title column with an
 * optional subtitle and an optional trailing value. Passing onClick both makes the row clickable
 * and adds a trailing chevron, so the two always appear together. FoxWhyTip shows an indented tip
 * line in tertiary color, prefixed by an emoji.
 */
package dev.peldator.guard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import dev.peldator.guard.ui.theme.LocalMFColors
import dev.peldator.guard.ui.theme.MFRadius
import dev.peldator.guard.ui.theme.MFSpacing
import dev.peldator.guard.ui.theme.MFType

/**
 * Info row with icon, title, optional subtitle and optional value.
 * Shows a trailing chevron when the row is clickable.
 */
@Composable
fun FoxInfoRow(
    icon: String,
    title: String,
    subtitle: String? = null,
    value: String? = null,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val colors = LocalMFColors.current

    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = MFSpacing.s4, vertical = MFSpacing.s3),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MFSpacing.s3)
    ) {
        Box(
            Modifier
                .size(36.dp)
                .clip(MFRadius.m)
                .background(colors.accentPrimary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            Text(icon, color = colors.accentPrimary, style = MFType.bodyL)
        }

        // With weight 1f, the title column takes all leftover width, which pushes the value and
        // chevron to the row's end.
        Column(Modifier.weight(1f)) {
            Text(title, color = colors.textPrimary, style = MFType.bodyL)
            subtitle?.let {
                Text(it, color = colors.textTertiary, style = MFType.bodyS)
            }
        }

        value?.let {
            Text(it, color = colors.textSecondary, style = MFType.bodyS)
        }

        if (onClick != null) {
            // spacedBy also adds s3 on each side of this Spacer, so the gap between value and
            // chevron is s3 + s2 + s3.
            Spacer(Modifier.width(MFSpacing.s2))
            Text("›", color = colors.textTertiary, style = MFType.bodyL)
        }
    }
}

/**
 * Tip text with fox emoji in front.
 */
@Composable
fun FoxWhyTip(
    text: String,
    modifier: Modifier = Modifier
) {
    val colors = LocalMFColors.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = MFSpacing.s10, end = MFSpacing.s4, top = MFSpacing.s2, bottom = MFSpacing.s3),
        horizontalArrangement = Arrangement.spacedBy(MFSpacing.s2),
        verticalAlignment = Alignment.Top
    ) {
        Text("🦊", style = MFType.bodyS)
        Text(
            text,
            color = colors.textTertiary,
            style = MFType.bodyS
        )
    }
}
