/*
 * Merges separate capture, hub-connection and transmission reports into one immutable
 * LiveOperatorUiState, and calls a single callback only when that state really changes. Each
 * on...Evidence method maps its raw input to an enum, copies the current state with that field
 * replaced, and passes it to updateState. detectTransition then names at most one transition per
 * change: transmission rules first, then connection, then capture, then combined readiness.
 */
package com.obrotix.thrallvision.app.operator

import android.util.Log
import com.microsoft.signalr.HubConnectionState

class LiveOperatorStatePresenter(
    private val onStateChanged: (LiveOperatorUiState, LiveOperatorTransition?) -> Unit
) {
    private var currentState = LiveOperatorUiState()
    /**
     * Starts at 0, so the first STARTING is not held back by the 10 second window.
     */
    private var lastStartingEmitTime = 0L

    fun onCaptureEvidence(isStarted: Boolean, deviceName: String?) {
        val newCapture = if (isStarted) LiveOperatorCaptureState.READY else LiveOperatorCaptureState.UNAVAILABLE
        // A null deviceName keeps the name already known instead of clearing it.
        updateState(currentState.copy(
            capture = newCapture,
            deviceName = deviceName ?: currentState.deviceName
        ))
    }

    fun onConnectionEvidence(state: HubConnectionState) {
        // Any state other than CONNECTED or CONNECTING becomes UNAVAILABLE.
        val newConn = when (state) {
            HubConnectionState.CONNECTED -> LiveOperatorConnectionState.READY
            HubConnectionState.CONNECTING -> LiveOperatorConnectionState.CHECKING
            HubConnectionState.DISCONNECTED -> LiveOperatorConnectionState.UNAVAILABLE
            else -> LiveOperatorConnectionState.UNAVAILABLE
        }
        updateState(currentState.copy(connection = newConn))
    }

    fun onTransmissionEvidence(isSeeer: Boolean, peerState: String, outboundVideo: String) {
        // Reports with isSeeer false are dropped, and transmission stays unchanged.
        if (!isSeeer) return
        
        // Branch order decides mixed input: peerState Disconnected with outboundVideo Error gives
        // NOT_LIVE, not FAILED, and unmatched strings such as Connecting give STARTING.
        val newTransmission = when {
            peerState == "Connected" && outboundVideo == "Live" -> LiveOperatorTransmissionState.LIVE
            outboundVideo == "Off" || peerState == "Disconnected" || peerState == "Not connected" -> LiveOperatorTransmissionState.NOT_LIVE
            peerState == "Error" || outboundVideo == "Error" -> LiveOperatorTransmissionState.FAILED
            else -> LiveOperatorTransmissionState.STARTING
        }
        updateState(currentState.copy(transmission = newTransmission))
    }

    /**
     * Sets LIVE and the device name in one update, so this can yield WENT_LIVE.
     */
    fun onLegacyPhoneFallbackTransmission() {
        updateState(currentState.copy(
            transmission = LiveOperatorTransmissionState.LIVE,
            deviceName = "Phone Camera (Fallback)"
        ))
    }

    private fun updateState(newState: LiveOperatorUiState) {
        // Equal data-class values mean nothing changed, so there is no log and no callback.
        if (currentState == newState) return

        val transition = detectTransition(currentState, newState)
        if (transition != null) {
            Log.d("LiveOperatorState", "[LIVE-OPERATOR-STATE] transition=$transition")
        }

        // The transition is computed before the old state is overwritten, and the state is stored
        // before the callback, so code run from the callback reads the new value.
        currentState = newState
        onStateChanged(newState, transition)
    }

    /**
     * Only the first matching rule is returned, so a lower rule is hidden whenever a higher one
     * also fits.
     */
    private fun detectTransition(old: LiveOperatorUiState, new: LiveOperatorUiState): LiveOperatorTransition? {
        // High priority transitions
        if (old.transmission != LiveOperatorTransmissionState.LIVE && new.transmission == LiveOperatorTransmissionState.LIVE) {
            return LiveOperatorTransition.WENT_LIVE
        }
        if (old.transmission == LiveOperatorTransmissionState.LIVE && new.transmission == LiveOperatorTransmissionState.NOT_LIVE) {
            return LiveOperatorTransition.THRALLCAST_ENDED
        }
        if (old.transmission != LiveOperatorTransmissionState.FAILED && new.transmission == LiveOperatorTransmissionState.FAILED) {
            return LiveOperatorTransition.TRANSMISSION_FAILED
        }
        if (old.transmission != LiveOperatorTransmissionState.STARTING && new.transmission == LiveOperatorTransmissionState.STARTING) {
            val now = System.currentTimeMillis()
            // Example: STARTING is emitted at 0 s, LIVE follows at 3 s, and STARTING comes again
            // at 8 s. That gives 8000, not over 10_000, so evaluation falls through to the checks
            // below.
            if (now - lastStartingEmitTime > 10_000) {
                lastStartingEmitTime = now
                return LiveOperatorTransition.THRALLCAST_STARTING
            }
        }
        
        // Connection and capture transitions
        if (old.connection != LiveOperatorConnectionState.READY && new.connection == LiveOperatorConnectionState.READY) {
            return LiveOperatorTransition.OPERATOR_CONNECTED
        }
        if (old.connection == LiveOperatorConnectionState.READY && new.connection != LiveOperatorConnectionState.READY) {
            return LiveOperatorTransition.OPERATOR_DISCONNECTED
        }
        if (old.capture != LiveOperatorCaptureState.READY && new.capture == LiveOperatorCaptureState.READY) {
            return LiveOperatorTransition.CAPTURE_READY
        }

        // Ready to Share (combined sufficient state)
        val wasReady = old.capture == LiveOperatorCaptureState.READY && 
                       old.connection == LiveOperatorConnectionState.READY && 
                       old.transmission == LiveOperatorTransmissionState.NOT_LIVE
        val isReady = new.capture == LiveOperatorCaptureState.READY && 
                      new.connection == LiveOperatorConnectionState.READY && 
                      new.transmission == LiveOperatorTransmissionState.NOT_LIVE
        
        // Example: with both READY, FAILED going to NOT_LIVE gives READY_TO_SHARE. If connection
        // is the last to become READY, OPERATOR_CONNECTED is returned above instead.
        if (!wasReady && isReady) {
            return LiveOperatorTransition.READY_TO_SHARE
        }

        // Null covers changes such as deviceName alone or a throttled STARTING.
        return null
    }
}
