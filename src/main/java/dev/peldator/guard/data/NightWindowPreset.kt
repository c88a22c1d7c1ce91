/*
 * Fixed night-window choices, each pairing a label and hint with start and end times that become a
 * NightWindow; TEST_ANYTIME has equal start and end at midnight.
 */
package dev.peldator.guard.data

import dev.peldator.guard.core.ClockTime
import dev.peldator.guard.core.NightWindow

enum class NightWindowPreset(
    val label: String,
    val helperText: String,
    val start: ClockTime,
    val end: ClockTime,
) {
    TEST_ANYTIME("全天测试", "白天先试试也没关系。", ClockTime(0, 0), ClockTime(0, 0)),
    EARLY("22:30-06:30", "适合想早点钻被窝的你。", ClockTime(22, 30), ClockTime(6, 30)),
    BALANCED("23:30-07:00", "先从这个开始，大多时候都刚刚好。", ClockTime(23, 30), ClockTime(7, 0)),
    /**
     * Unlike EARLY and BALANCED, this window starts after midnight, so its start is earlier than
     * its end.
     */
    LATE("00:30-07:30", "留给夜猫子一点缓冲，也顺手护住早晨电量。", ClockTime(0, 30), ClockTime(7, 30));

    fun toNightWindow(): NightWindow = NightWindow(start = start, end = end)
}
