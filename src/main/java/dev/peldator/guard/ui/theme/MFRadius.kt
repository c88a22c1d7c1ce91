package dev.peldator.guard.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Corner radius scale on the 4dp grid of [MFSpacing]; full is a pill (50 percent).
 */
object MFRadius {
    val xs = RoundedCornerShape(4.dp)
    val s = RoundedCornerShape(8.dp)
    val m = RoundedCornerShape(12.dp)
    val l = RoundedCornerShape(16.dp)
    val xl = RoundedCornerShape(24.dp)
    /**
     * The Int overload takes a percent, not dp: 50 rounds each corner by half the shorter side,
     * giving a pill at any height.
     */
    val full = RoundedCornerShape(50)
}
