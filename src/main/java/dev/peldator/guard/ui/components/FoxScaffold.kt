/*
 * Shared screen-layout pieces that draw with the theme colors from the `LocalMFColors` composition
 * local and the shared `MF` spacing, radius and type values. `FoxScaffold` stacks, from top to
 * bottom, an optional status-bar spacer, the top bar, a content box that takes the remaining
 * height, and the bottom bar. `FoxTopBar` fits a back slot, a centered label and a trailing slot
 * into one row, and `FoxSectionHeader` sets caption-styled text with fixed padding.
 */
package dev.peldator.guard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Surface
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
 * Full-size surface in the base background color with optional top and
 * bottom bars.
 *
 * Unlike `Scaffold`, this provides NO default top/bottom padding. When
 * [applyStatusBarPadding] is set, a spacer sized to the status bar insets is
 * placed above the top bar.
 *
 * @param content content placed between the bars; it receives zero
 *        [PaddingValues].
 */
@Composable
fun FoxScaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable (() -> Unit)? = null,
    bottomBar: @Composable (() -> Unit)? = null,
    applyStatusBarPadding: Boolean = true,
    content: @Composable (PaddingValues) -> Unit,
) {
    val colors = LocalMFColors.current
    Surface(
        modifier = modifier.fillMaxSize(),
        color = colors.bgBase,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (applyStatusBarPadding) {
                // This spacer takes the height of the status-bar inset. When the flag is false,
                // nothing in this column reserves that space.
                Spacer(Modifier.windowInsetsPadding(WindowInsets.statusBars))
            }
            topBar?.invoke()
            // A weighted child gets only the height left after the unweighted bars are measured.
            // This keeps the bottom bar on screen however tall the content is.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The bars sit in the column beside the content rather than over it, so the
                // content needs no inset.
                content(PaddingValues(0.dp))
            }
            bottomBar?.invoke()
        }
    }
}

/**
 * Thin top bar. Back button on the left, title or step indicator centered,
 * trailing content on the right.
 */
@Composable
fun FoxTopBar(
    title: String? = null,
    onBack: (() -> Unit)? = null,
    stepIndicator: String? = null,
    trailing: @Composable (() -> Unit)? = null,
) {
    val colors = LocalMFColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = MFSpacing.s4, vertical = MFSpacing.s2),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a back action, a spacer of the same 40dp size fills this slot so the centered
        // label stays in the same place.
        if (onBack != null) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(MFRadius.full)
                    .background(colors.bgSurface.copy(alpha = 0.4f))
                    .clickable(onClick = onBack)
                    .padding(6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Inline chevron-left
                Text(
                    text = "\u2039",
                    color = colors.textPrimary,
                    style = MFType.headingM,
                )
            }
        } else {
            Spacer(Modifier.size(40.dp))
        }
        // This spacer and the one after the label split the leftover width equally. The label is
        // truly centered only while both side slots are 40dp wide.
        Spacer(Modifier.weight(1f))
        // The title wins when both a title and a step indicator are given. When both are null, the
        // middle stays empty.
        if (title != null) {
            Text(text = title, color = colors.textPrimary, style = MFType.headingM)
        } else if (stepIndicator != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // For example, "2/5" gives "2" in the accent color and " / 5" in the tertiary
                // color. "2/5/7" or "3" doesn't split into exactly two parts, so it is shown
                // whole. Spaces around the slash are kept as they are.
                val split = stepIndicator.split("/")
                if (split.size == 2) {
                    Text(text = split[0], color = colors.accentPrimary, style = MFType.bodyM)
                    Text(" / " + split[1], color = colors.textTertiary, style = MFType.bodyM)
                } else {
                    Text(text = stepIndicator, color = colors.textTertiary, style = MFType.bodyM)
                }
            }
        }
        Spacer(Modifier.weight(1f))
        // A 40dp placeholder mirrors the back slot when no trailing content is given.
        if (trailing != null) trailing() else Spacer(Modifier.size(40.dp))
    }
}

/**
 * Section header in caption type.
 */
@Composable
fun FoxSectionHeader(text: String, modifier: Modifier = Modifier) {
    val colors = LocalMFColors.current
    Text(
        text = text,
        modifier = modifier.padding(horizontal = MFSpacing.s5, vertical = MFSpacing.s2),
        color = colors.textTertiary,
        style = MFType.caption,
    )
}
