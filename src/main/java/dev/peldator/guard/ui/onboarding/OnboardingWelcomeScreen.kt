/*
 * Builds the first onboarding screen as one full-height column inside FoxScaffold: a round accent
 * badge and caption at the top, the fox illustration in the middle, and a headline, body text and
 * primary button at the bottom. It keeps no state. Its only input, onGetStarted, goes straight to
 * the button, so any navigation is left to the caller. Colours come from LocalMFColors, and sizes
 * and text styles come from MFSpacing and MFType.
 */
package dev.peldator.guard.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import dev.peldator.guard.ui.components.FoxIllustration
import dev.peldator.guard.ui.components.FoxPose
import dev.peldator.guard.ui.components.FoxPrimaryButton
import dev.peldator.guard.ui.components.FoxScaffold
import dev.peldator.guard.ui.theme.LocalMFColors
import dev.peldator.guard.ui.theme.MFSpacing
import dev.peldator.guard.ui.theme.MFType

@Composable
fun OnboardingWelcomeScreen(
    onGetStarted: () -> Unit,
) {
    // Read once so every child below draws from the same palette in the current composition.
    val colors = LocalMFColors.current
    FoxScaffold {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = MFSpacing.s6),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(MFSpacing.s20))
            // Round accent-coloured badge
            Box(
                Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(colors.accentPrimary),
            )
            Spacer(Modifier.height(MFSpacing.s3))
            Text(
                "晚 安 小 狐",
                style = MFType.caption,
                color = colors.textTertiary,
            )
            // This spacer and the one below the illustration both have weight 1f, so they split
            // the leftover height evenly. For example, 200dp of spare height gives 100dp above the
            // fox and 100dp below it, which keeps it centred between the top and bottom blocks.
            Spacer(Modifier.weight(1f))

            // Fixed at 220dp, so only the weighted spacers shrink or grow with the screen height.
            FoxIllustration(pose = FoxPose.TeaFront, size = 220.dp)

            Spacer(Modifier.weight(1f))
            Text(
                "今晚也\n早点钻被窝吧。",
                style = MFType.displayL,
                color = colors.textPrimary,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(MFSpacing.s3))
            Text(
                "让打着哈欠的小狐陪你慢慢放下手机。\n晚一点睡，它也不会凶你。",
                style = MFType.bodyM,
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(MFSpacing.s8))
            // Tapping this button is the screen's only way forward. It calls onGetStarted and does
            // nothing else.
            FoxPrimaryButton(
                text = "让小狐陪我",
                onClick = onGetStarted,
                trailingIcon = "→",
            )
            // Matches the s8 gap above the button so it keeps clear of the bottom edge.
            Spacer(Modifier.height(MFSpacing.s8))
        }
    }
}
