/*
 * Chooses the dark or light semantic palette from darkTheme, which defaults to the system setting,
 * and maps the same tokens onto a Material 3 color scheme. The palette is published through
 * LocalMFColors and the scheme through MaterialTheme, so custom and stock components inside
 * content draw matching colors.
 */
package dev.peldator.guard.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Moonlight Fox theme root. Picks the dark or light palette, following the
 * system dark mode by default.
 *
 * Provides both `LocalMFColors` (semantic tokens) and a Material 3 `MaterialTheme`
 * mapped to those tokens for component slot consumption.
 */
@Composable
fun PeldaTorGuardTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The same flag picks both the palette here and the scheme builder below, so the two never
    // disagree on light versus dark.
    val semantic = if (darkTheme) DarkSemantic else LightSemantic

    val mdScheme: ColorScheme = if (darkTheme) {
        // Slots not listed keep darkColorScheme's defaults; primaryContainer reads
        // MFColors.indigoRaised directly, the same color DarkSemantic uses for bgRaised.
        darkColorScheme(
            primary = semantic.accentPrimary,
            onPrimary = semantic.accentOnPrimary,
            primaryContainer = MFColors.indigoRaised,
            onPrimaryContainer = semantic.textPrimary,
            secondary = semantic.accentSoft,
            onSecondary = semantic.accentOnSoft,
            background = semantic.bgBase,
            onBackground = semantic.textPrimary,
            surface = semantic.bgSurface,
            onSurface = semantic.textPrimary,
            surfaceVariant = semantic.bgRaised,
            onSurfaceVariant = semantic.textSecondary,
            error = semantic.textDanger,
            onError = semantic.accentOnPrimary,
            outline = semantic.borderSubtle,
            outlineVariant = semantic.borderSubtle,
        )
    } else {
        // Mirrors the dark mapping slot for slot, with primaryContainer as MFColors.paper to match
        // LightSemantic.bgRaised, so an edit to one branch usually needs the other.
        lightColorScheme(
            primary = semantic.accentPrimary,
            onPrimary = semantic.accentOnPrimary,
            primaryContainer = MFColors.paper,
            onPrimaryContainer = semantic.textPrimary,
            secondary = semantic.accentSoft,
            onSecondary = semantic.accentOnSoft,
            background = semantic.bgBase,
            onBackground = semantic.textPrimary,
            surface = semantic.bgSurface,
            onSurface = semantic.textPrimary,
            surfaceVariant = semantic.bgRaised,
            onSurfaceVariant = semantic.textSecondary,
            error = semantic.textDanger,
            onError = semantic.accentOnPrimary,
            outline = semantic.borderSubtle,
            outlineVariant = semantic.borderSubtle,
        )
    }

    // Providing here overrides the DarkSemantic default of LocalMFColors, so light tokens reach
    // only composables inside this block.
    CompositionLocalProvider(LocalMFColors provides semantic) {
        MaterialTheme(
            colorScheme = mdScheme,
            content = content,
        )
    }
}
