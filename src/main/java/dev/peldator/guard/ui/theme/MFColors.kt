package dev.peldator.guard.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Raw Moonlight Fox palette. Screens read colours through [MFSemanticColors]; the few tokens
 * shared by both variants (quill, sakura, info, peach, success) are mid-tone so they stay
 * readable on the night and the cream backgrounds alike.
 */
object MFColors {
    // Night
    val midnight = Color(0xFF0F1226)
    val indigo = Color(0xFF1A1F3D)
    val indigoRaised = Color(0xFF262C52)
    val b800 = Color(0xFFC3C6DD)
    val b600 = Color(0xFF5A6084)
    val moonlight = Color(0xFFF2D98A)

    // Day
    val cream = Color(0xFFF6EFE2)
    val white = Color(0xFFFFFFFF)
    val paper = Color(0xFFFBF6EC)
    val ink = Color(0xFF23202E)
    val pencil = Color(0xFF4D4858)
    val whisper = Color(0xFFB8B0A3)
    val line = Color(0xFFE6DDCB)
    val fox = Color(0xFFB04F19)
    val foxDeep = Color(0xFF8A3A12)

    // Shared
    val quill = Color(0xFF858AA8)
    val sakura = Color(0xFFD8789A)
    val info = Color(0xFF5B93D8)
    val peach = Color(0xFFDD8452)
    val success = Color(0xFF3FA768)
}
