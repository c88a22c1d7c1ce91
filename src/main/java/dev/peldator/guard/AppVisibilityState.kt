/*
 * Process-wide flag for main activity visibility; @Volatile makes each write visible to other
 * threads.
 */
package dev.peldator.guard

object AppVisibilityState {
    @Volatile
    private var mainActivityVisible: Boolean = false

    fun setMainActivityVisible(visible: Boolean) {
        mainActivityVisible = visible
    }

    fun isMainActivityVisible(): Boolean = mainActivityVisible
}
