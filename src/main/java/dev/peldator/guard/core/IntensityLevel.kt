/*
 * Three intensity tiers, each carrying a human-readable display label.
 */
package dev.peldator.guard.core

enum class IntensityLevel(
    val displayName: String,
) {
    LIGHT("温和"),
    STANDARD("标准"),
    STRICT("严格"),
}
