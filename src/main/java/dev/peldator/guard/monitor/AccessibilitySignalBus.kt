/*
 * Process-wide state that accessibility events write and monitors read: the foreground package,
 * when it came to the front, the last interaction time and the last update time. Every method is
 * synchronized, so a snapshot never mixes values from two updates.
 */
package dev.peldator.guard.monitor

object AccessibilitySignalBus {
    @Volatile
    private var foregroundPackage: String? = null

    @Volatile
    private var foregroundSinceMillis: Long = 0L

    @Volatile
    private var lastInteractionAtMillis: Long = 0L

    @Volatile
    private var updatedAtMillis: Long = 0L

    @Synchronized
    fun onWindowEvent(packageName: String?, timestampMillis: Long = System.currentTimeMillis()) {
        if (packageName.isNullOrBlank()) return
        // The start time resets only when the package changes, so repeated events from the same
        // app keep its original start.
        if (foregroundPackage != packageName) {
            foregroundPackage = packageName
            foregroundSinceMillis = timestampMillis
        }
        updatedAtMillis = timestampMillis
    }

    @Synchronized
    fun onInteractionEvent(packageName: String?, timestampMillis: Long = System.currentTimeMillis()) {
        // An interaction with no package still updates the interaction time but leaves the
        // foreground unchanged.
        if (!packageName.isNullOrBlank() && foregroundPackage != packageName) {
            foregroundPackage = packageName
            foregroundSinceMillis = timestampMillis
        }
        lastInteractionAtMillis = timestampMillis
        updatedAtMillis = timestampMillis
    }

    @Synchronized
    fun snapshot(nowMillis: Long = System.currentTimeMillis()): AccessibilitySignalSnapshot {
        return AccessibilitySignalSnapshot(
            foregroundPackage = foregroundPackage,
            foregroundSinceMillis = foregroundSinceMillis,
            lastInteractionAtMillis = lastInteractionAtMillis,
            updatedAtMillis = if (updatedAtMillis == 0L) nowMillis else updatedAtMillis,
        )
    }
}
