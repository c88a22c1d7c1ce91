/*
 * String constants naming screens: four onboarding steps under an onboarding/ prefix, the home
 * shell, and two settings screens.
 */
package dev.peldator.guard.ui.app

object GuardDestination {
    const val OnboardingWelcome     = "onboarding/welcome"

    const val OnboardingApps        = "onboarding/apps"
    const val OnboardingNightWindow = "onboarding/night-window"
    const val OnboardingIntensity   = "onboarding/intensity"

    const val HomeShell             = "home"
    const val RuleDetail            = "settings/rules"
    const val DeveloperTools        = "settings/dev-tools"
}
