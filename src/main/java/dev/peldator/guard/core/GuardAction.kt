/*
 * Actions a decision may request; the engine only returns LOCK_SCREEN.
 */
package dev.peldator.guard.core

enum class GuardAction {
    LOCK_SCREEN,
    APPLY_SHIELD,
}
