/*
 * Immutable bundle of guard status labels, summaries and ordered reasons.
 */
package dev.peldator.guard.service

data class GuardPreview(
    val readinessLabel: String,
    val monitoredAppsSummary: String,
    val thresholdSummary: String,
    val decisionLabel: String,
    val reasons: List<String>,
)
