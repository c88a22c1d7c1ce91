/*
 * Draws a rounded pill that shows an intensity level's emoji and tier tag, optionally followed by
 * a suffix. The level selects a theme colour from LocalMFColors and a default emoji. The tag text
 * comes from the level's policy entry. One colour tints the text at full strength and the border
 * and fill at lower alphas.
 */
package dev.peldator.guard.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import dev.peldator.guard.core.IntensityLevel
import dev.peldator.guard.core.IntensityUiPolicy
import dev.peldator.guard.ui.theme.LocalMFColors
import dev.peldator.guard.ui.theme.MFRadius
import dev.peldator.guard.ui.theme.MFType

/**
 * Pill badge for an intensity level. Uses [IntensityUiPolicy] for tier metadata.
 */
@Composable
fun TierBadge(
    level: IntensityLevel,
    modifier: Modifier = Modifier,
    emojiOverride: String? = null,
    suffix: String? = null,
) {
    val c = LocalMFColors.current
    // Being a when expression, it must cover every level, so a new level needs its colour added
    // here.
    val tierColor = when (level) {
        IntensityLevel.LIGHT -> c.tierLight
        IntensityLevel.STANDARD -> c.tierStandard
        IntensityLevel.STRICT -> c.tierStrict
    }
    // An emojiOverride replaces only the emoji, and the colour and tag still follow the level.
    val emoji = emojiOverride ?: when (level) {
        IntensityLevel.LIGHT -> "🪶"
        IntensityLevel.STANDARD -> "🌙"
        IntensityLevel.STRICT -> "🔒"
    }
    val tierTag = IntensityUiPolicy.of(level).tierTag
    // For example, STRICT with suffix "2h" gives "🔒 <tag> · 2h". A null suffix drops the separator
    // entirely.
    val label = if (suffix != null) "$emoji $tierTag · $suffix" else "$emoji $tierTag"

    // Clip comes before background so the fill takes the pill shape. The border reuses that shape,
    // and the padding applies inside it.
    Row(
        modifier = modifier
            .clip(MFRadius.full)
            .background(tierColor.copy(alpha = 0.14f))
            .border(1.dp, tierColor.copy(alpha = 0.35f), MFRadius.full)
            .padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = tierColor, style = MFType.caption)
    }
}
