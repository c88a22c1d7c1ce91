/*
 * Fixed spacing scale in dp where each name's number times 4 gives its value, e.g. s12 is 48dp;
 * names after s6 skip numbers.
 */
package dev.peldator.guard.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object MFSpacing {
    val s0: Dp = 0.dp
    val s1: Dp = 4.dp
    val s2: Dp = 8.dp
    val s3: Dp = 12.dp
    val s4: Dp = 16.dp
    val s5: Dp = 20.dp
    val s6: Dp = 24.dp
    val s8: Dp = 32.dp
    val s10: Dp = 40.dp
    val s12: Dp = 48.dp
    val s16: Dp = 64.dp
    val s20: Dp = 80.dp
}
