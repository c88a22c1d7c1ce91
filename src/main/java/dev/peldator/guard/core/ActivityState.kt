/*
 * Motion classes; the engine treats STILL as still without checking motionScore.
 */
package dev.peldator.guard.core

enum class ActivityState {
    STILL,
    WALKING,
    UNKNOWN,
}
