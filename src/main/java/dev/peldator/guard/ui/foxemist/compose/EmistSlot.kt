package dev.peldator.guard.ui.foxemist.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.peldator.guard.ui.foxemist.EmistAnchorIds
import dev.peldator.guard.ui.theme.MFSpacing

/**
 * State shared by the avatars of every slot.
 */
object EmistSlotLayer {
    /** Whether the fox breathes; avatars given this state follow it rather than keeping their own. */
    val sharedFoxState: State<Boolean> = mutableStateOf(true)
}

/**
 * Lays out [content] for [anchorId]: inset by the card padding at the start and top, and tagged
 * with the anchor's name.
 */
@Composable
fun EmistSlot(
    anchorId: EmistAnchorIds,
    content: @Composable () -> Unit,
) {
    // testTag comes before padding, so the tagged node spans the padded box. The tag is the enum
    // name, such as SETTINGS_ABOUT.
    Box(Modifier.testTag(anchorId.name).padding(start = MFSpacing.s4, top = MFSpacing.s4)) {
        content()
    }
}
