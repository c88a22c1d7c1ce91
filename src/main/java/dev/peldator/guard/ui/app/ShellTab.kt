/*
 * Tabs of the home shell; the view model starts on GUARD.
 */
package dev.peldator.guard.ui.app

enum class ShellTab {
    GUARD,
    RECORDS,
    SETTINGS,
}
