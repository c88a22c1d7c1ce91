/*
 * Shows a fox drawable chosen by a pose at a fixed square size, with a slow looping scale pulse.
 * An infinite transition drives a keyframed float that rises to 1.03 at mid-period and falls back,
 * and the image is scaled by it only when breathing is enabled.
 */
package dev.peldator.guard.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Fox illustration of the given [size] with a 1.0 → 1.03 → 1.0 breathing
 * animation over [periodMillis].
 *
 * Uses the drawable resource of the given [pose].
 */
@Composable
fun FoxIllustration(
    pose: FoxPose,
    modifier: Modifier = Modifier,
    size: Dp = 200.dp,
    breathing: Boolean = true,
    periodMillis: Int = 2800,
) {
    // The transition runs even when breathing is false; its value is then simply not applied.
    val transition = rememberInfiniteTransition(label = "fox-breath")
    // Keyed on periodMillis so the spec is rebuilt only when the period changes, not on every
    // recomposition.
    val keyframes = remember(periodMillis) {
        keyframes<Float> {
            durationMillis = periodMillis
            1.0f at 0 using LinearEasing
            // Integer division sets the peak, so 2800 peaks at 1400 and an odd 2801 peaks at 1400
            // too; each cycle starts and ends at 1.0.
            1.03f at periodMillis / 2
            1.0f at periodMillis
        }
    }
    // Because the keyframes are symmetric, reversing each repeat plays the same rise and fall
    // again, giving a seamless loop.
    val scale by transition.animateFloat(
        initialValue = 1.0f,
        targetValue = 1.03f,
        animationSpec = infiniteRepeatable(
            animation = keyframes,
            repeatMode = RepeatMode.Reverse,
        ),
        label = "fox-breath-scale",
    )

    // Scaling is applied at draw time, so the image can render up to 3% past this box while its
    // measured size stays fixed.
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        // A null contentDescription leaves the image decorative, so accessibility services do not
        // announce it.
        Image(
            painter = painterResource(pose.resId),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .then(if (breathing) Modifier.scale(scale) else Modifier),
        )
    }
}
