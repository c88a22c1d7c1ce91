/*
 * Decides whether a local time lies in a window that includes its start and excludes its end,
 * wrapping past midnight when the start is later than the end.
 */
package dev.peldator.guard.core

import java.time.LocalTime

data class NightWindow(
    val start: ClockTime,
    val end: ClockTime,
) {
    fun contains(time: LocalTime): Boolean {
        val startTime = start.toLocalTime()
        val endTime = end.toLocalTime()

        // 起止相同视为全天
        if (startTime == endTime) {
            return true
        }

        // start > end 时窗口跨越午夜
        return if (startTime <= endTime) {
            time >= startTime && time < endTime
        } else {
            // For 22:00–06:00, 23:30 and 05:59 match, but 06:00 does not.
            time >= startTime || time < endTime
        }
    }
}
