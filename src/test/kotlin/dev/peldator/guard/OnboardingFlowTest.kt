/*
 * Drives onboarding in MainActivity by tapping on-screen texts in order, then checks the home
 * screen text and what SharedPreferencesGuardSettingsRepository loads back. Each tap matches one
 * assertion at the end: the app toggle, the anytime window and the STRICT tier.
 */
package dev.peldator.guard

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.peldator.guard.core.IntensityLevel
import dev.peldator.guard.data.NightWindowPreset
import dev.peldator.guard.data.SharedPreferencesGuardSettingsRepository
import dev.peldator.guard.data.ShortVideoAppPreset
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OnboardingFlowTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun onboardingSavesChoicesAndLandsOnHome() {
        compose.onNodeWithText("让小狐陪我").performClick()
        // The expected saved set below is the default selection without Douyin's package, so this
        // tap must take Douyin out.
        compose.onNodeWithText("抖音").performClick()
        compose.onNodeWithText("下一步").performClick()
        compose.onNodeWithText("全天试试").performClick()
        compose.onNodeWithText("下一步").performClick()
        compose.onNodeWithText("Strict · 到点就睡").performClick()
        compose.onNodeWithText("今晚就这样").performClick()

        compose.onNodeWithText("今晚还没上岗").assertExists()
        // A new repository built on the activity's context reads the stored values, so the checks
        // cover what load returns rather than what the screen shows.
        val saved = SharedPreferencesGuardSettingsRepository(compose.activity).load()
        assertEquals(ShortVideoAppPreset.defaultSelection - ShortVideoAppPreset.DOUYIN.packageName, saved.enabledAppIds)
        assertEquals(NightWindowPreset.TEST_ANYTIME, saved.nightWindowPreset)
        assertEquals(IntensityLevel.STRICT, saved.intensityLevel)
    }
}
