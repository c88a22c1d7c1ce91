package dev.peldator.guard.ui.foxemist.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import dev.peldator.guard.ui.components.FoxIllustration
import dev.peldator.guard.ui.components.FoxPose
import dev.peldator.guard.ui.foxemist.EmistAssetMode

/**
 * Draws the fox of [intention] at [size] in [assetMode], breathing while [state] is true.
 */
@Composable
fun EmistAvatar(
    intention: FoxPose,
    assetMode: EmistAssetMode,
    state: State<Boolean>,
    size: Dp,
) {
    when (assetMode) {
        // Reading state.value here makes the avatar recompose whenever the shared breathing state
        // changes.
        EmistAssetMode.FOX -> FoxIllustration(pose = intention, size = size, breathing = state.value)
    }
}
