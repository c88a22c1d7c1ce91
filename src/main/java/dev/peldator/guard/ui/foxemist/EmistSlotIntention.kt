package dev.peldator.guard.ui.foxemist

import dev.peldator.guard.ui.components.FoxPose

/**
 * The fox pose the slot at [anchorId] shows.
 */
fun emistSlotIntention(anchorId: EmistAnchorIds): FoxPose = when (anchorId) {
    // An exhaustive when, so a new anchor will not compile until it is given a pose.
    EmistAnchorIds.SETTINGS_ABOUT -> FoxPose.TeaFront
}
