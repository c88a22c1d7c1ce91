package dev.peldator.guard.ui.foxemist

/**
 * How an avatar is drawn: FOX draws the fox illustration of the slot's pose.
 */
enum class EmistAssetMode {
    /**
     * The only mode, so every when over this enum has a single branch.
     */
    FOX,
}
