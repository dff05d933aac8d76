package com.obrotix.thrallvision.app.operator

/**
 * The Operator session's states, in lifecycle order. The name is sent in state broadcasts.
 */
enum class OperatorState {
    OFF, ARMING, ARMED, ACTIVATING, ACTIVE, POV_STARTING, POV_STREAMING, POV_STOPPING,
    RETURNING_TO_ARMED, DISARMING, ERROR
}

/**
 * Outcome of a requested transition on [OperatorSessionCoordinator].
 */
sealed class OperatorTransitionResult {
    object Success : OperatorTransitionResult() {
        override fun toString() = "Success"
    }
    data class Rejected(val reason: String) : OperatorTransitionResult()
}

/**
 * Which camera feeds the Operator's point-of-view stream.
 */
sealed class OperatorVideoSource {
    object None : OperatorVideoSource() {
        override fun toString() = "None"
    }
    object PhoneCamera : OperatorVideoSource() {
        override fun toString() = "PhoneCamera"
    }
    data class MetaGlasses(val deviceIdentifier: String) : OperatorVideoSource()
}

/**
 * Immutable view of the Operator session held by [OperatorSessionCoordinator].
 */
data class OperatorSessionSnapshot(
    val state: OperatorState = OperatorState.OFF,
    val videoSource: OperatorVideoSource = OperatorVideoSource.None,
    val sessionId: String? = null,
    val errorMessage: String? = null,
    val wasArmedBeforeError: Boolean = false
) {
    /** True from ARMED through every in-session state up to RETURNING_TO_ARMED. */
    val isArmed: Boolean
        get() = state.ordinal in OperatorState.ARMED.ordinal..OperatorState.RETURNING_TO_ARMED.ordinal
}
