package dev.peldator.guard.ui.onboarding

/** Display copy for one intensity level. */
data class IntensityCopy(
    val title: String,
    val desc: String,
    val foxQuote: String,
    val icon: String,
)
