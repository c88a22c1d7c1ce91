/*
 * Records one guard outcome as a decision kind and a target state, plus an optional action, reason
 * code and reasons. The companion factories build each kind with matching fields: stay, advance
 * and act take the caller's state, while cancel and reset fix it themselves.
 */
package dev.peldator.guard.core

data class GuardDecision(
    val kind: DecisionKind,
    val state: GuardState,
    val action: GuardAction? = null,
    val reasonCode: String? = null,
    val reasons: List<String> = emptyList(),
) {
    companion object {
        fun stay(state: GuardState, reasons: List<String>): GuardDecision {
            return GuardDecision(DecisionKind.STAY, state, reasons = reasons)
        }

        fun advance(state: GuardState, reasons: List<String>): GuardDecision {
            return GuardDecision(DecisionKind.ADVANCE, state, reasons = reasons)
        }

        /**
         * Always targets CANCELLED and carries a reason code, but never an action.
         */
        fun cancel(reasonCode: String, reasons: List<String>): GuardDecision {
            return GuardDecision(
                kind = DecisionKind.CANCEL,
                state = GuardState.CANCELLED,
                reasonCode = reasonCode,
                reasons = reasons,
            )
        }

        /**
         * Always targets IDLE with a reason code, whatever state the caller was in.
         */
        fun reset(reasonCode: String, reasons: List<String>): GuardDecision {
            return GuardDecision(
                kind = DecisionKind.RESET,
                state = GuardState.IDLE,
                reasonCode = reasonCode,
                reasons = reasons,
            )
        }

        /**
         * This is the only factory that attaches an action, and the caller picks the state.
         */
        fun act(action: GuardAction, state: GuardState, reasons: List<String>): GuardDecision {
            return GuardDecision(
                kind = DecisionKind.ACT,
                state = state,
                action = action,
                reasons = reasons,
            )
        }
    }
}
