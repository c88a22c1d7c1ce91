/*
 * Robolectric UI test that launches MainActivity on a fixed-size screen, opens the settings tab,
 * scrolls to the about text and checks the about anchor node's size. The rule chain seeds
 * preferences before the compose rule launches the activity.
 */
package dev.peldator.guard.ui.settings

import android.content.Context
import androidx.compose.ui.test.assertHeightIsAtLeast
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import dev.peldator.guard.MainActivity
import dev.peldator.guard.data.SharedPreferencesGuardArmingRepository
import dev.peldator.guard.ui.foxemist.EmistAnchorIds
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsAboutCardTest {
    /**
     * Not annotated as a rule itself; it runs only inside the chain below, so seeding happens
     * first.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    /** Before launch, marks onboarding done and the guard armed, so the app starts at home. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Context>()
                // Uses commit, which writes synchronously, so the flag is stored before the
                // activity starts.
                app.getSharedPreferences("phone_sleep_guard.onboarding", Context.MODE_PRIVATE)
                    .edit().putBoolean("onboarding_done_v1", true).commit()
                SharedPreferencesGuardArmingRepository(app).saveArmedByUser(true)
                // Only after seeding does control pass into the compose rule and the test body.
                base.evaluate()
            }
        }
    }.around(compose)

    @Test
    fun settingsTabShowsAboutCardWithAvatar() {
        // The test fails unless exactly one node has this settings tab label.
        compose.onNodeWithText("设置").performClick()
        // Scrolling first is needed because assertIsDisplayed fails for nodes outside the visible
        // area.
        compose.onNodeWithText("护夜 Phone Sleep Guard · 轻量自律工具").performScrollTo().assertIsDisplayed()
        // The slot itself is only its padding; the 20dp avatar inside gives it its height.
        compose.onNodeWithTag(EmistAnchorIds.SETTINGS_ABOUT.name).assertIsDisplayed().assertHeightIsAtLeast(20.dp)
    }
}
