/*
 * Each constant pairs a posture (stand, walk, lying, tea) with a facing (front, side, back),
 * giving twelve poses, and carries the drawable resource id for that image.
 */
package dev.peldator.guard.ui.components

import androidx.annotation.DrawableRes
import dev.peldator.guard.R

/**
 * 狐狸姿势到矢量资源的映射。
 */
enum class FoxPose(@DrawableRes val resId: Int) {
    StandFront(R.drawable.fox_stand_front),
    StandSide(R.drawable.fox_stand_side),
    StandBack(R.drawable.fox_stand_back),

    WalkFront(R.drawable.fox_walk_front),
    WalkSide(R.drawable.fox_walk_side),
    WalkBack(R.drawable.fox_walk_back),

    LyingFront(R.drawable.fox_lying_front),
    LyingSide(R.drawable.fox_lying_side),
    LyingBack(R.drawable.fox_lying_back),

    /**
     * Tea poses follow the same front, side, back order as the other postures.
     */
    TeaFront(R.drawable.fox_tea_front),
    TeaSide(R.drawable.fox_tea_side),
    TeaBack(R.drawable.fox_tea_back),
}
