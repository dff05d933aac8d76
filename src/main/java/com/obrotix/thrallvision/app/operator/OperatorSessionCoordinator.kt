/*
 * Provides a thread-safe state machine for the Operator session, kept as one immutable snapshot in
 * a StateFlow. Every mutator takes the lock, reads the current snapshot and checks that the
 * transition is legal. It then writes a copied snapshot and returns Success, or returns Rejected
 * with a reason and leaves the snapshot untouched. The main path runs
 * OFF→ARMING→ARMED→ACTIVATING→ACTIVE. POV runs from ARMED or ACTIVE through POV_STARTING,
 * POV_STREAMING and POV_STOPPING, then back via RETURNING_TO_ARMED to ARMED. DISARMING leads to
 * OFF, and ERROR can be entered from any state and left only through the two recover methods. The
 * video source is a separate field that may change in any state except the POV-busy ones.
 */
package com.obrotix.thrallvision.app.operator

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Explicit, non-reducer coordinator for the Operator session lifecycle.
 * 
 * Enforces a strict transition matrix for:
 * - ARM state transitions
 * - POV start / stop transitions
 * - Disarm transitions
 * - Error and recovery transitions
 * - Video source availability isolation.
 */
class OperatorSessionCoordinator(
    initialSnapshot: OperatorSessionSnapshot = OperatorSessionSnapshot()
) {
    /**
     * Guards each read-check-write sequence. Without it, two threads calling requestArm together
     * could both see OFF and both succeed.
     */
    private val lock = Any()

    /**
     * Only this class writes the snapshot; outside code observes it through the read-only snapshot
     * flow.
     */
    private val _snapshot = MutableStateFlow(initialSnapshot)
    
    /**
     * Observable flow of session snapshots.
     */
    val snapshot: StateFlow<OperatorSessionSnapshot> = _snapshot.asStateFlow()

    /**
     * Current operator state.
     */
    val currentState: OperatorState
        get() = synchronized(lock) { _snapshot.value.state }

    /**
     * Current video source selection.
     */
    val currentVideoSource: OperatorVideoSource
        get() = synchronized(lock) { _snapshot.value.videoSource }

    /**
     * Requests to arm. Transition: OFF -> ARMING.
     */
    fun requestArm(): OperatorTransitionResult {
        synchronized(lock) {
            val current = _snapshot.value
            // Only OFF may arm. Calling again while ARMING or ARMED is rejected rather than
            // restarting.
            if (current.state != OperatorState.OFF) {
                return OperatorTransitionResult.Rejected("Arming can only be requested from OFF state. Current state: ${current.state}")
            }
            // Clears any leftover error text so a fresh arming attempt starts without the old
            // message; other fields are kept.
            _snapshot.value = current.copy(
                state = OperatorState.ARMING,
                errorMessage = null
            )
            return OperatorTransitionResult.Success
        }
    }

    /**
     * Confirms arming was complete. Transition: ARMING -> ARMED.
     */
    fun confirmArmed(): OperatorTransitionResult {
        synchronized(lock) {
            val current = _snapshot.value
            // Rejects confirmations that arrive late or twice, for example after a disarm has
            // already moved the state on.
            if (current.state != OperatorState.ARMING) {
                return OperatorTransitionResult.Rejected("Cannot confirm ARMED unless in ARMING state. Current state: ${current.state}")
            }
            _snapshot.value = current.copy(state = OperatorState.ARMED)
            return OperatorTransitionResult.Success
        }
    }

    /**
     * Begins activation. Transition: ARMED -> ACTIVATING.
     */
    fun beginActivation(sessionId: String): OperatorTransitionResult {
        synchronized(lock) {
            val current = _snapshot.value
            if (current.state != OperatorState.ARMED) {
                return OperatorTransitionResult.Rejected("Activation can only begin from ARMED state. Current state: ${current.state}")
            }
            // The state check runs first, so a blank ID given outside ARMED reports the state
            // problem, not the blank ID.
            if (sessionId.isBlank()) {
                return OperatorTransitionResult.Rejected("Session ID cannot be blank when starting activation.")
            }
            // The session ID stays in the snapshot until confirmReturnedToArmed, confirmOff or
            // either recover method sets it back to null.
            _snapshot.value = current.copy(
                state = OperatorState.ACTIVATING,
                sessionId = sessionId
            )
            return OperatorTransitionResult.Success
        }
    }

    /**
     * Confirms activation is complete. Transition: ACTIVATING -> ACTIVE.
     */
    fun confirmActive(): OperatorTransitionResult {
        synchronized(lock) {
            val current = _snapshot.value
            if (current.state != OperatorState.ACTIVATING) {
                return OperatorTransitionResult.Rejected("Cannot confirm ACTIVE unless in ACTIVATING state. Current state: ${current.state}")
            }
            _snapshot.value = current.copy(state = OperatorState.ACTIVE)
            return OperatorTransitionResult.Success
        }
    }

    /**
     * Selects a Meta glasses device. Discrete state transition within same state.
     */
    fun selectMetaDevice(deviceIdentifier: String): OperatorTransitionResult {
        synchronized(lock) {
            // Unlike the state transitions, this validates the argument before reading the state.
            if (deviceIdentifier.isBlank()) {
                return OperatorTransitionResult.Rejected("Meta device identifier cannot be blank.")
            }
            val current = _snapshot.value
            // Source changes are allowed in OFF, ARMING, ARMED, ACTIVATING, ACTIVE, DISARMING and
            // ERROR; only the four states listed in isPovBusy block them.
            if (isPovBusy(current.state)) {
                return OperatorTransitionResult.Rejected("Cannot change video source while POV operation is in progress. Current state: ${current.state}")
            }
            // Each call replaces the previous selection outright, even one that named another Meta
            // device.
            _snapshot.value = current.copy(
                videoSource = OperatorVideoSource.MetaGlasses(deviceIdentifier)
            )
            return OperatorTransitionResult.Success
        }
    }

    /**
     * Explicitly selects the phone camera. Discrete state transition within same state.
     */
    fun explicitlySelectPhoneCamera(): OperatorTransitionResult {
        synchronized(lock) {
            val current = _snapshot.value
            if (isPovBusy(current.state)) {
                return OperatorTransitionResult.Rejected("Cannot change video source while POV operation is in progress. Current state: ${current.state}")
            }
            // PhoneCamera is a single object value and carries no device identifier.
            _snapshot.value = current.copy(videoSource = OperatorVideoSource.PhoneCamera)
            return OperatorTransitionResult.Success
        }
    }

    /**
     * Clears the active video source selection (e.g. switching back to None).
     * Discrete state transition within same state.
     */
    fun clearVideoSourceSelection(): OperatorTransitionResult {
        synchronized(lock) {
            val current = _snapshot.value
            if (isPovBusy(current.state)) {
                return OperatorTransitionResult.Rejected("Cannot clear video source while POV operation is in progress. Current state: ${current.state}")
            }
            // After this, requestPovStart rejects until a source is selected again.
            _snapshot.value = current.copy(videoSource = OperatorVideoSource.None)
            return OperatorTransitionResult.Success
        }
    }

    /**
     * Requests active POV start. Transition: ARMED | ACTIVE -> POV_STARTING.
     */
    fun requestPovStart(): OperatorTransitionResult {
        synchronized(lock) {
            val current = _snapshot.value
            // Both ARMED and ACTIVE may start POV, so POV does not need an activation session
            // first.
            if (current.state != OperatorState.ARMED && current.state != OperatorState.ACTIVE) {
                return OperatorTransitionResult.Rejected("POV start can only be requested from ARMED or ACTIVE state. Current state: ${current.state}")
            }
            // Example: ARMED with source None is rejected here and the state stays ARMED.
            if (current.videoSource == OperatorVideoSource.None) {
                return OperatorTransitionResult.Rejected("Cannot start POV without a selected video source.")
            }
            // The selected source and any sessionId are kept unchanged into the POV states.
            _snapshot.value = current.copy(state = OperatorState.POV_STARTING)
            return OperatorTransitionResult.Success
        }
    }

    /**
     * Confirms POV is streaming. Transition: POV_STARTING -> POV_STREAMING.
     */
    fun confirmPovStreaming(): OperatorTransitionResult {
        synchronized(lock) {
            val current = _snapshot.value
            if (current.state != OperatorState.POV_STARTING) {
                return OperatorTransitionResult.Rejected("Cannot confirm POV streaming unless in POV_STARTING state. Current state: ${current.state}")
            }
            _snapshot.value = current.copy(state = OperatorState.POV_STREAMING)
            return OperatorTransitionResult.Success
        }
    }

    /**
     * Requests active POV stop. Transition: POV_STREAMING -> POV_STOPPING.
     */
    fun requestPovStop(): OperatorTransitionResult {
        synchronized(lock) {
            val current = _snapshot.value
            // Stopping is only accepted once streaming is confirmed. A start that never confirms
            // has to leave POV_STARTING by disarm or reportError.
            if (current.state != OperatorState.POV_STREAMING) {
                return OperatorTransitionResult.Rejected("POV stop can only be requested from POV_STREAMING state. Current state: ${current.state}")
            }
            _snapshot.value = current.copy(state = OperatorState.POV_STOPPING)
            return OperatorTransitionResult.Success
        }
    }

    /**
     * Begins returning to the armed state. Transition: POV_STOPPING | ACTIVE | ACTIVATING -> RETURNING_TO_ARMED.
     */
    fun beginReturnToArmed(): OperatorTransitionResult {
        synchronized(lock) {
            val current = _snapshot.value
            // ACTIVATING and ACTIVE are accepted as well as POV_STOPPING, so an activation can be
            // abandoned without going through POV.
            if (current.state != OperatorState.POV_STOPPING &&
                current.state != OperatorState.ACTIVE &&
                current.state != OperatorState.ACTIVATING
            ) {
                return OperatorTransitionResult.Rejected("Can only begin returning to armed from POV_STOPPING, ACTIVE, or ACTIVATING state. Current state: ${current.state}")
            }
            _snapshot.value = current.copy(state = OperatorState.RETURNING_TO_ARMED)
            return OperatorTransitionResult.Success
        }
    }

    /**
     * Confirms return to armed state is completed. Transition: RETURNING_TO_ARMED -> ARMED.
     */
    fun confirmReturnedToArmed(): OperatorTransitionResult {
        synchronized(lock) {
            val current = _snapshot.value
            if (current.state != OperatorState.RETURNING_TO_ARMED) {
                return OperatorTransitionResult.Rejected("Cannot confirm returned to ARMED unless in RETURNING_TO_ARMED state. Current state: ${current.state}")
            }
            // Resets session, error text and the error flag, but keeps the video source for the
            // next POV start.
            _snapshot.value = current.copy(
                state = OperatorState.ARMED,
                sessionId = null,
                errorMessage = null,
                wasArmedBeforeError = false
            )
            return OperatorTransitionResult.Success
        }
    }

    /**
     * Requests disarm. Transitions: OFF is invalid, requesting disarm starts DISARMING.
     */
    fun requestDisarm(): OperatorTransitionResult {
        synchronized(lock) {
            val current = _snapshot.value
            // Every other state may disarm, including ARMING, ACTIVATING and the POV states.
            if (current.state == OperatorState.OFF || current.state == OperatorState.DISARMING) {
                return OperatorTransitionResult.Rejected("Cannot disarm from state: ${current.state}")
            }
            // ERROR is excluded because a recover method must decide between ARMED and OFF first.
            if (current.state == OperatorState.ERROR) {
                return OperatorTransitionResult.Rejected("Cannot disarm directly from ERROR state. Use recoverToArmed() or recoverToOff().")
            }
            // Only the state changes here. Error text and session ID stay until confirmOff clears
            // them.
            _snapshot.value = current.copy(state = OperatorState.DISARMING)
            return OperatorTransitionResult.Success
        }
    }

    /**
     * Confirms OFF is complete. Transition: DISARMING -> OFF.
     */
    fun confirmOff(): OperatorTransitionResult {
        synchronized(lock) {
            val current = _snapshot.value
            if (current.state != OperatorState.DISARMING) {
                return OperatorTransitionResult.Rejected("Cannot confirm OFF unless in DISARMING state. Current state: ${current.state}")
            }
            // The video source survives a full disarm, so re-arming starts with the same
            // selection.
            _snapshot.value = current.copy(
                state = OperatorState.OFF,
                sessionId = null,
                errorMessage = null,
                wasArmedBeforeError = false
            )
            return OperatorTransitionResult.Success
        }
    }

    /**
     * Reports an operational error. Transition: Any valid state -> ERROR.
     */
    fun reportError(message: String): OperatorTransitionResult {
        synchronized(lock) {
            // A blank message is rejected before any state is read, so the snapshot stays as it
            // was.
            if (message.isBlank()) {
                return OperatorTransitionResult.Rejected("Error message cannot be blank.")
            }
            val current = _snapshot.value
            // Only update wasArmedBeforeError if we aren't already in ERROR
            val preserveArmedState = if (current.state == OperatorState.ERROR) {
                current.wasArmedBeforeError
            } else {
                current.isArmed
            }
            // Error reports have no state precondition and can even come from OFF. A repeat report
            // overwrites the message with the latest one.
            _snapshot.value = current.copy(
                state = OperatorState.ERROR,
                errorMessage = message,
                wasArmedBeforeError = preserveArmedState
            )
            return OperatorTransitionResult.Success
        }
    }

    /**
     * Recovers from error back to armed. Transition: ERROR (where wasArmedBeforeError is true) -> ARMED.
     */
    fun recoverToArmed(): OperatorTransitionResult {
        synchronized(lock) {
            val current = _snapshot.value
            if (current.state != OperatorState.ERROR) {
                return OperatorTransitionResult.Rejected("Recovery to ARMED is only valid from ERROR state. Current state: ${current.state}")
            }
            // With the flag false, the only way out of ERROR is recoverToOff.
            if (!current.wasArmedBeforeError) {
                return OperatorTransitionResult.Rejected("Cannot recover to ARMED because Operator was not armed prior to error.")
            }
            // Clears the same fields as confirmReturnedToArmed, so both routes back to ARMED
            // produce equal snapshots apart from the video source, which both keep.
            _snapshot.value = current.copy(
                state = OperatorState.ARMED,
                sessionId = null,
                errorMessage = null,
                wasArmedBeforeError = false
            )
            return OperatorTransitionResult.Success
        }
    }

    /**
     * Recovers from error back to off. Transition: ERROR -> OFF.
     */
    fun recoverToOff(): OperatorTransitionResult {
        synchronized(lock) {
            val current = _snapshot.value
            if (current.state != OperatorState.ERROR) {
                return OperatorTransitionResult.Rejected("Recovery to OFF is only valid from ERROR state. Current state: ${current.state}")
            }
            // Allowed from ERROR whatever wasArmedBeforeError says, so this exit always exists.
            _snapshot.value = current.copy(
                state = OperatorState.OFF,
                sessionId = null,
                errorMessage = null,
                wasArmedBeforeError = false
            )
            return OperatorTransitionResult.Success
        }
    }

    /**
     * Helper to check if an operation involving the video source is in progress.
     */
    private fun isPovBusy(state: OperatorState): Boolean {
        // RETURNING_TO_ARMED counts as busy too, so the source cannot change until the return to
        // ARMED is confirmed.
        return state == OperatorState.POV_STARTING ||
            state == OperatorState.POV_STREAMING ||
            state == OperatorState.POV_STOPPING ||
            state == OperatorState.RETURNING_TO_ARMED
    }
}
