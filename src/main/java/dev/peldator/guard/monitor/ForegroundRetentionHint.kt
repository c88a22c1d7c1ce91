/*
 * Pairs a nullable package name with the hint's age in milliseconds.
 */
package dev.peldator.guard.monitor

data class ForegroundRetentionHint(
    val packageName: String?,
    val ageMillis: Long
)
