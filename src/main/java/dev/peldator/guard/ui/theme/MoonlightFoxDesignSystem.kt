package dev.peldator.guard.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

// ---------------------------------------------------------------------------
// Semantic colors (per-variant)
// ---------------------------------------------------------------------------

/** Semantic color tokens, dark variant. */
val DarkSemantic = MFSemanticColors(
    bgBase = MFColors.midnight,
    bgSurface = MFColors.indigo,
    bgRaised = MFColors.indigoRaised,
    bgScrim = Color(0x8C000000),
    textPrimary = MFColors.cream,
    textSecondary = MFColors.b800,
    textTertiary = MFColors.quill,
    textDisabled = MFColors.b600,
    textInfo = MFColors.moonlight,
    textDanger = Color(0xFFF4A5A5),
    accentPrimary = MFColors.moonlight,
    accentOnPrimary = MFColors.midnight,
    accentSoft = MFColors.sakura,
    accentOnSoft = MFColors.midnight,
    borderSubtle = MFColors.indigoRaised,
    borderHairline = MFColors.b600,
    statusWarning = MFColors.moonlight,
    statusSuccess = MFColors.info,
    statusError = MFColors.moonlight,
    statusIdle = MFColors.peach,
)

/** Semantic color tokens, light variant. */
val LightSemantic = MFSemanticColors(
    bgBase = MFColors.cream,
    bgSurface = MFColors.white,
    bgRaised = MFColors.paper,
    bgScrim = Color(0x5212122A),
    textPrimary = MFColors.ink,
    textSecondary = MFColors.pencil,
    textTertiary = MFColors.quill,
    textDisabled = MFColors.whisper,
    textInfo = MFColors.fox,
    textDanger = Color(0xFFB85555),
    accentPrimary = MFColors.fox,
    accentOnPrimary = MFColors.cream,
    accentSoft = MFColors.sakura,
    accentOnSoft = MFColors.ink,
    borderSubtle = MFColors.line,
    borderHairline = MFColors.whisper,
    statusWarning = MFColors.fox,
    statusSuccess = MFColors.info,
    statusError = MFColors.fox,
    statusIdle = MFColors.foxDeep,
)

// ---------------------------------------------------------------------------
// Font families (system fonts)
// ---------------------------------------------------------------------------

internal val CN = FontFamily.Default
/**
 * Both families are platform defaults, so no font resources are bundled; numeral styles in MFType
 * take Mono so digits share one width.
 */
internal val Mono = FontFamily.Monospace

/**
 * Static local: changing the provided value recomposes the whole subtree rather than only readers,
 * which suits a palette that changes only with the theme. Composables outside PeldaTorGuardTheme
 * get the dark palette.
 */
val LocalMFColors = staticCompositionLocalOf<MFSemanticColors> { DarkSemantic }
