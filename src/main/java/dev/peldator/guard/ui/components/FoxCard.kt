/*
 * Draws a full-width card whose fill and 1dp outline come from the theme colours unless overrides
 * are passed, and shapes both to one rounded shape. It reacts to taps only when a handler is
 * given.
 */
package dev.peldator.guard.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.peldator.guard.ui.theme.MFRadius
import dev.peldator.guard.ui.theme.MFSpacing
import dev.peldator.guard.ui.theme.LocalMFColors

/** Surface card: --bg-surface + 1dp --border-subtle, clickable when [onClick] is set. */
@Composable
fun FoxCard(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = MFRadius.l,
    contentPadding: PaddingValues = PaddingValues(MFSpacing.s4),
    onClick: (() -> Unit)? = null,
    backgroundOverride: Color? = null,
    borderOverride: Color? = null,
    content: @Composable () -> Unit,
) {
    val colors = LocalMFColors.current
    // A null override falls back to the theme's surface colour, so callers pass a colour only to
    // tint a single card.
    val background = backgroundOverride ?: colors.bgSurface
    val border = borderOverride ?: colors.borderSubtle
    // Without a handler no clickable modifier is added, so a plain card gets no ripple and no
    // click semantics.
    val clickMod = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    // Clip comes before background so the fill follows the rounded corners, clickable comes after
    // clip so its ripple stays inside them, and padding comes last so it only insets the content
    // while the whole card stays tappable.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(background)
            .border(BorderStroke(1.dp, border), shape)
            .then(clickMod)
            .padding(contentPadding),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}
