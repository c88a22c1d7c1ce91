/*
 * Hour and minute are validated at construction, where bad values throw, so toLocalTime cannot
 * fail on range.
 */
package dev.peldator.guard.core

import java.time.LocalTime

data class ClockTime(
    val hour: Int,
    val minute: Int,
) {
    init {
        require(hour in 0..23) { "hour must be between 0 and 23" }
        require(minute in 0..59) { "minute must be between 0 and 59" }
    }

    fun toLocalTime(): LocalTime = LocalTime.of(hour, minute)
}
