/*
 * Outcome categories; the names match the GuardDecision factories the engine calls.
 */
package dev.peldator.guard.core

enum class DecisionKind {
    STAY,
    ADVANCE,
    CANCEL,
    RESET,
    ACT,
}
