package com.obrotix.thrallvision.app.ui.watcher

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obrotix.thrallvision.app.SignalRManager
import com.obrotix.thrallvision.app.SipClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WatcherViewModel : ViewModel() {
    private val sipClient = SipClient(
        onMessage = { msg -> println(msg) },
        onCallState = { state -> println("Call State: $state") }
    )

    /** The SIP-over-WebSocket server (setting "sip_ws_url", applied by MainActivity). */
    var sipServerUrl = DEFAULT_SIP_SERVER_URL

    companion object {
        const val DEFAULT_SIP_SERVER_URL = "wss://172.16.1.21:7443"
    }

    private val _activeSeeErs = MutableStateFlow<List<SeeErMarker>>(emptyList())
    val activeSeeErs: StateFlow<List<SeeErMarker>> = _activeSeeErs.asStateFlow()

    private val _selectedSeeEr = MutableStateFlow<SeeErMarker?>(null)
    val selectedSeeEr: StateFlow<SeeErMarker?> = _selectedSeeEr.asStateFlow()

    /**
     * Called when the map viewport changes; fetches all active SeeErs from the server
     * and publishes them as map markers. The bounds are currently not used for filtering.
     */
    fun onMapBoundsChanged(minLat: Double, maxLat: Double, minLon: Double, maxLon: Double, signalRManager: SignalRManager?) {
        // A null manager leaves the current markers unchanged.
        signalRManager?.getAllActiveSeeErs { seeErs ->
            val markers = seeErs.map { dto ->
                SeeErMarker(
                    partyId = dto.partyId.toString(),
                    lat = dto.latitude,
                    lon = dto.longitude,
                    isThrallCasting = dto.isThrallCasting
                )
            }
            // The callback may not run on the main thread, so the new list is published from
            // viewModelScope, which runs on the main dispatcher.
            viewModelScope.launch {
                _activeSeeErs.value = markers
            }
        }
    }

    fun selectSeeEr(partyId: String) {
        // Becomes null when partyId is not among the current markers, which clears the selection.
        _selectedSeeEr.value = _activeSeeErs.value.find { it.partyId == partyId }
    }

    /**
     * Upon a map pin tap: User explicitly requests the live video/audio feed.
     * Connects the SIP client if needed and calls the selected SeeEr for negotiation.
     */
    fun requestFeedForSelected(signalRManager: SignalRManager? = null) {
        // With nothing selected, no connection or call is attempted.
        val seeEr = _selectedSeeEr.value ?: return
        viewModelScope.launch {
            if (!sipClient.isConnected()) {
                sipClient.connect(sipServerUrl)
                // After a fresh connect, a fixed 1000 ms pause comes before the call. An already
                // connected client calls at once.
                delay(1000)
            }
            sipClient.callSeeErForNegotiation(seeEr.partyId)
        }
    }

    /**
     * Watcher explicitly requests a talk channel for the given session. This sends over SignalR.
     */
    fun requestTalkForSession(sessionId: String, signalRManager: SignalRManager?) {
        signalRManager?.requestTalkChannel(sessionId)
    }

    fun joinTalkConference(conferenceRoom: String, partyId: String) {
        viewModelScope.launch {
            if (!sipClient.isConnected()) {
                sipClient.connect(sipServerUrl)
                delay(1000)
            }
            sipClient.joinConference(conferenceRoom, "Watcher_$partyId", partyId)
        }
    }

    fun endTalk(sessionId: String, talkSessionId: String, signalRManager: SignalRManager?) {
        // The SIP call is hung up even when signalRManager is null. Only the server notice is
        // skipped.
        sipClient.hangup()
        signalRManager?.endTalkChannel(sessionId, talkSessionId)
    }

    /** The activity is gone for good: any call is hung up and the SIP socket closed. */
    override fun onCleared() {
        sipClient.hangup()
        sipClient.disconnect()
    }
}
