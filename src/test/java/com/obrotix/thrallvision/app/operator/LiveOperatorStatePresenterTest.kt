/*
 * Unit tests feed capture, hub connection and transmission evidence into
 * LiveOperatorStatePresenter and check both the resulting LiveOperatorUiState and the transition
 * reported with it. The presenter's listener appends each (state, transition) pair to events. An
 * unchanged state therefore adds no entry, and a change with nothing to announce adds an entry
 * with a null transition. One of the tests shows that when several changes happen at once, the
 * higher-priority transition is the one reported.
 */
package com.obrotix.thrallvision.app.operator

import com.microsoft.signalr.HubConnectionState
import com.obrotix.thrallvision.app.operator.LiveOperatorTransition.*
import com.obrotix.thrallvision.app.operator.LiveOperatorTransmissionState.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveOperatorStatePresenterTest {
    private val events = mutableListOf<Pair<LiveOperatorUiState, LiveOperatorTransition?>>()
    private val p = LiveOperatorStatePresenter { s, t -> events += s to t }
    /**
     * Latest reported state; it throws if nothing has been reported yet.
     */
    private val state get() = events.last().first

    /** Runs [step] and returns the single transition it reported (null when none). */
    private fun emits(step: LiveOperatorStatePresenter.() -> Unit): LiveOperatorTransition? {
        val n = events.size
        p.step()
        assertEquals(n + 1, events.size)
        return events.last().second
    }

    @Test fun captureAndConnectionEvidenceMapToState() {
        assertEquals(CAPTURE_READY, emits { onCaptureEvidence(true, "Ray-Ban") })
        // Losing capture changes the state without a transition, and the earlier device name is
        // kept.
        assertNull(emits { onCaptureEvidence(false, null) })
        assertEquals(LiveOperatorUiState(capture = LiveOperatorCaptureState.UNAVAILABLE, deviceName = "Ray-Ban"), state)

        assertEquals(OPERATOR_CONNECTED, emits { onConnectionEvidence(HubConnectionState.CONNECTED) })
        p.onConnectionEvidence(HubConnectionState.CONNECTED)
        assertEquals(3, events.size) // identical state is not re-reported
        // CONNECTING reports a disconnect and shows CHECKING; a following DISCONNECTED moves to
        // UNAVAILABLE without a transition.
        assertEquals(OPERATOR_DISCONNECTED, emits { onConnectionEvidence(HubConnectionState.CONNECTING) })
        assertEquals(LiveOperatorConnectionState.CHECKING, state.connection)
        assertNull(emits { onConnectionEvidence(HubConnectionState.DISCONNECTED) })
        assertEquals(LiveOperatorConnectionState.UNAVAILABLE, state.connection)
    }

    @Test fun transmissionEvidenceFromSeeerOnly() {
        // With the first argument false, nothing is reported at all.
        p.onTransmissionEvidence(false, "Connected", "Live")
        assertTrue(events.isEmpty())
        assertEquals(WENT_LIVE, emits { onTransmissionEvidence(true, "Connected", "Live") })
        // From live, an Off stream reports THRALLCAST_ENDED and leaves the state NOT_LIVE.
        assertEquals(THRALLCAST_ENDED, emits { onTransmissionEvidence(true, "Error", "Off") })
        assertEquals(NOT_LIVE, state.transmission)
        assertEquals(TRANSMISSION_FAILED, emits { onTransmissionEvidence(true, "Connected", "Error") })
        assertEquals(THRALLCAST_STARTING, emits { onTransmissionEvidence(true, "Connecting", "Pending") })
        // Not connected with Pending still changes the state, but announces nothing.
        assertNull(emits { onTransmissionEvidence(true, "Not connected", "Pending") })
        // A second STARTING within 10 seconds is suppressed, but the state still changes.
        assertNull(emits { onTransmissionEvidence(true, "Connecting", "Pending") })
        assertEquals(STARTING, state.transmission)
        // The phone fallback goes straight to LIVE and replaces the device name.
        assertEquals(WENT_LIVE, emits { onLegacyPhoneFallbackTransmission() })
        assertEquals(LiveOperatorUiState(transmission = LIVE, deviceName = "Phone Camera (Fallback)"), state)
    }

    @Test fun readyToShareOnlyWhenNothingHigherPriorityChanged() {
        // Not wrapped in emits: it only marks capture ready before the checks.
        p.onCaptureEvidence(true, "g")
        // Capture ready and not live: the connection change wins over READY_TO_SHARE.
        assertEquals(OPERATOR_CONNECTED, emits { onConnectionEvidence(HubConnectionState.CONNECTED) })
        assertEquals(TRANSMISSION_FAILED, emits { onTransmissionEvidence(true, "Error", "Error") })
        // Disconnected while Live yields READY_TO_SHARE here, with no higher-priority transition
        // to report.
        assertEquals(READY_TO_SHARE, emits { onTransmissionEvidence(true, "Disconnected", "Live") })
        // Sets up the live state without checking its report, so that Off can end it.
        p.onTransmissionEvidence(true, "Connected", "Live")
        assertEquals(THRALLCAST_ENDED, emits { onTransmissionEvidence(true, "Connected", "Off") })
    }
}
