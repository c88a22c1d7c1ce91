package dev.peldator.guard.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Typography scale. Numeral styles use the monospace family.
 */
object MFType {
    /** 32 / Bold / -2% */
    val displayL = TextStyle(
        fontFamily = CN,
        fontWeight = FontWeight.Bold,
        fontSize = 32.sp,
        lineHeight = 40.sp,
        letterSpacing = (-0.02f * 32).sp,
    )

    /** 26 / Bold / -1% */
    val displayM = TextStyle(
        fontFamily = CN,
        fontWeight = FontWeight.Bold,
        fontSize = 26.sp,
        lineHeight = 34.sp,
        letterSpacing = (-0.01f * 26).sp,
    )

    /** 22 / SemiBold */
    val headingL = TextStyle(
        fontFamily = CN,
        fontWeight = FontWeight.SemiBold,
        fontSize = 22.sp,
        lineHeight = 30.sp,
    )

    /** 18 / SemiBold */
    val headingM = TextStyle(
        fontFamily = CN,
        fontWeight = FontWeight.SemiBold,
        fontSize = 18.sp,
        lineHeight = 26.sp,
    )

    /** 16 / Regular — body primary */
    val bodyL = TextStyle(
        fontFamily = CN,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
    )

    /** 14 / Regular — body default */
    val bodyM = TextStyle(
        fontFamily = CN,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 22.sp,
    )

    /** 12 / Regular */
    val bodyS = TextStyle(
        fontFamily = CN,
        fontWeight = FontWeight.Normal,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )

    /** 11 / Regular */
    val caption = TextStyle(
        fontFamily = CN,
        fontWeight = FontWeight.Normal,
        fontSize = 11.sp,
        lineHeight = 16.sp,
    )

    /** 15 / SemiBold */
    val button = TextStyle(
        fontFamily = CN,
        fontWeight = FontWeight.SemiBold,
        fontSize = 15.sp,
        lineHeight = 20.sp,
    )

    /** 48 / Bold / -1.4sp */
    val numeralDisplay = TextStyle(
        fontFamily = Mono,
        fontWeight = FontWeight.Bold,
        fontSize = 48.sp,
        lineHeight = 56.sp,
        letterSpacing = (-1.4).sp,
    )

    /** 28 / Bold */
    val numeralLarge = TextStyle(
        fontFamily = Mono,
        fontWeight = FontWeight.Bold,
        fontSize = 28.sp,
        lineHeight = 34.sp,
    )

    /** 20 / SemiBold */
    val numeralMedium = TextStyle(
        fontFamily = Mono,
        fontWeight = FontWeight.SemiBold,
        fontSize = 20.sp,
        lineHeight = 26.sp,
    )
}
