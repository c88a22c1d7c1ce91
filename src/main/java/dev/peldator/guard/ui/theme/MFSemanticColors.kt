package dev.peldator.guard.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Semantic colour tokens of one variant; see DarkSemantic and LightSemantic. The border and tier
 * tokens default to shared mid-tone colours, so both variants use the same ones.
 */
data class MFSemanticColors(
    val bgBase: Color,
    val bgSurface: Color,
    val bgRaised: Color,
    val bgScrim: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textDisabled: Color,
    val textInfo: Color,
    val textDanger: Color,
    val accentPrimary: Color,
    val accentOnPrimary: Color,
    val accentSoft: Color,
    val accentOnSoft: Color,
    val borderSubtle: Color,
    val borderHairline: Color,
    val statusWarning: Color,
    val statusSuccess: Color,
    val statusError: Color,
    val statusIdle: Color,
    val borderStrong: Color = MFColors.quill,
    val tierLight: Color = MFColors.info,
    val tierStandard: Color = MFColors.sakura,
    val tierStrict: Color = MFColors.peach,
)
