package dev.peldator.guard.ui.foxemist

/**
 * Places in the app that hold a fox-avatar slot.
 */
enum class EmistAnchorIds {
    /** The About card at the end of the settings tab. */
    SETTINGS_ABOUT,
}
