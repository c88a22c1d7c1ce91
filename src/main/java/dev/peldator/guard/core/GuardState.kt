/*
 * Guard states; reset decisions target IDLE and cancel decisions target CANCELLED.
 */
package dev.peldator.guard.core

enum class GuardState {
    IDLE,
    ARMED,
    SUSPECT,
    CONFIRMING,
    WARNING,
    LOCKED,
    NIGHT_ACTIVE,
    THRESHOLD_REACHED,
    WARNING_SHEET,
    SHIELDED,
    CANCELLED,
}
