/*
 * Shows a hybrid world map of See'er markers next to a Watch'er panel that lists live streams,
 * plays a chosen one, sends per-minute voice offers and runs a LiveLink two-way audio request.
 * onCreateView wires the buttons, switch and spinner. onViewCreated registers this fragment with
 * MainActivity and installs the SignalR and SIP callbacks, and onDestroyView clears the SignalR
 * ones again. Stream choices come from two lists, SignalR sessions and mission sources fetched
 * over HTTP, which updateStreamSpinner merges into combinedStreamSources; the spinner indexes that
 * list one place off because of its placeholder. The LiveLink flags and the co-presence panel are
 * plain view state, redrawn by updateLiveLinkUI and updateCoPresenceState.
 */
package com.obrotix.thrallvision.app.ui.watcher

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.obrotix.thrallvision.app.LiveLinkSipManager
import org.linphone.core.Call
import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.app.R
import com.obrotix.thrallvision.app.SessionDto
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import org.json.JSONArray
import org.json.JSONObject

class WatcherMapFragment : Fragment(), OnMapReadyCallback {

    /**
     * IDLE shows the bid buttons; OFFER_SENT and ACCEPTED hide them and show the active panel with
     * its own colors and text, as mapped in updateCoPresenceState.
     */
    enum class CoPresenceState { IDLE, OFFER_SENT, ACCEPTED }

    /**
     * Null until onMapReady accepts a logged-in user, and every use goes through ?., so marker or
     * camera calls made before that do nothing.
     */
    internal var googleMap: GoogleMap? = null
    private lateinit var viewModel: WatcherViewModel
    private var operatorToggle: Switch? = null
    /**
     * True only while setWatcherOperatorSwitchCheckedProgrammatically changes the switch, so the
     * change listener skips saving the preference and starting or stopping the operator call.
     */
    private var isWatcherSwitchProgrammaticUpdate = false

    private lateinit var streamSelectorSpinner: Spinner
    private lateinit var refreshStreamsButton: Button
    private lateinit var watcherVideoView: ImageView
    private lateinit var watcherStatusText: TextView

    /**
     * Null before any stream is picked. watchStream sets it, and the LiveLink buttons and SignalR
     * callbacks compare against it, so LiveLink events for any other stream are ignored.
     */
    private var currentWatchingSessionId: String? = null
    /**
     * Inputs that updateStreamSpinner merges; changing them has no visible effect until that
     * method runs again.
     */
    internal var activeSessionsList: List<SessionDto> = emptyList()
    internal var activeMissionSourcesList: List<MissionPerceptionSourceDto> = emptyList()

    /**
     * Merged list in spinner order without the placeholder, so spinner position p maps to index p
     * - 1.
     */
    private var combinedStreamSources: List<StreamSourceUiModel> = emptyList()

    /**
     * The flag is set before and cleared after the assignment because setting isChecked on a
     * changed switch calls the listener within that same call.
     */
    fun setWatcherOperatorSwitchCheckedProgrammatically(checked: Boolean) {
        isWatcherSwitchProgrammaticUpdate = true
        operatorToggle?.isChecked = checked
        isWatcherSwitchProgrammaticUpdate = false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_watcher_ui, container, false)
        // Scoped to the activity, so the same WatcherViewModel outlives this view and is shared
        // with anything else in the activity that asks for it.
        viewModel = ViewModelProvider(requireActivity())[WatcherViewModel::class.java]

        // The cast throws if the container holds no SupportMapFragment; onMapReady arrives later,
        // so googleMap stays null until then.
        val mapFragment = childFragmentManager.findFragmentById(R.id.watcherMapContainer) as SupportMapFragment
        mapFragment.getMapAsync(this)

        // Setup Live Watcher Streams UI components
        streamSelectorSpinner = view.findViewById(R.id.streamSelectorSpinner)
        refreshStreamsButton = view.findViewById(R.id.refreshStreamsButton)
        watcherVideoView = view.findViewById(R.id.watcherVideoView)
        watcherStatusText = view.findViewById(R.id.watcherStatusText)

        refreshStreamsButton.setOnClickListener {
            refreshStreams()
        }

        streamSelectorSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // Position 0 is the "Select a stream..." placeholder, and assigning a new adapter
                // selects it again, which this check ignores. With three sources, position 2
                // watches combinedStreamSources[1].
                if (position > 0 && (position - 1) < combinedStreamSources.size) {
                    watchStream(combinedStreamSources[position - 1].id)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // ── LiveLink Two-Way SIP Radio Controls ──
        btnLiveLinkRequest = view.findViewById(R.id.btnLiveLinkRequest)
        btnLiveLinkToggleMute = view.findViewById(R.id.btnLiveLinkToggleMute)
        btnLiveLinkDrop = view.findViewById(R.id.btnLiveLinkDrop)

        btnLiveLinkRequest.setOnClickListener {
            // Needs a watched session and no request already pending or live. The pending flag is
            // set and drawn before the SignalR request, so repeated taps during the wait are
            // dropped.
            val sessionId = currentWatchingSessionId ?: return@setOnClickListener
            if (isLiveLinkRequestPending || isLiveLinkActive) return@setOnClickListener

            isLiveLinkRequestPending = true
            updateLiveLinkUI()
            val mainActivity = activity as? MainActivity
            mainActivity?.signalRManager?.requestLiveLink(sessionId)
        }

        btnLiveLinkToggleMute.setOnClickListener {
            // The button label follows the SIP manager's mute state, which toggleMute returns.
            isLiveLinkMuted = LiveLinkSipManager.toggleMute()
            updateLiveLinkUI()
        }

        btnLiveLinkDrop.setOnClickListener {
            // The server is told through SignalR and the SIP side is hung up locally, then all
            // three flags reset together, so the UI returns to the request button even if no
            // approval ever came.
            val sessionId = currentWatchingSessionId ?: return@setOnClickListener
            val mainActivity = activity as? MainActivity
            mainActivity?.signalRManager?.dropLiveLink(sessionId)
            LiveLinkSipManager.dropLiveLink()
            isLiveLinkActive = false
            isLiveLinkRequestPending = false
            isLiveLinkMuted = false
            updateLiveLinkUI()
        }

        operatorToggle = view.findViewById(R.id.operatorToggleWatcher)
        val prefs = requireContext().getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
        // Defaults to on when nothing was saved. This assignment runs before the listener is
        // attached, so it saves nothing and starts no call.
        operatorToggle?.isChecked = prefs.getBoolean("operator_pref_watcher", true)
        operatorToggle?.setOnCheckedChangeListener { _, isChecked ->
            if (isWatcherSwitchProgrammaticUpdate) return@setOnCheckedChangeListener

            prefs.edit().putBoolean("operator_pref_watcher", isChecked).apply()
            val mainActivity = activity as? MainActivity
            // Turning on starts a LAUNCH_GUIDE operator call unless that mode is already active,
            // so a repeat toggle does not start a second one; turning off stops speech and
            // disconnects the a2aClient.
            if (isChecked && mainActivity?.activeOperatorConversationMode != MainActivity.OperatorConversationMode.LAUNCH_GUIDE) {
                mainActivity?.triggerOperatorCall(operatorMode = MainActivity.OperatorConversationMode.LAUNCH_GUIDE)
            } else if (!isChecked) {
                mainActivity?.stopSpeechSafely()
                mainActivity?.a2aClient?.disconnect()
            }
        }

        val voiceBid25 = view.findViewById<Button>(R.id.btnVoiceOffer25)
        val voiceBid50 = view.findViewById<Button>(R.id.btnVoiceOffer50)
        val voiceBidCustom = view.findViewById<Button>(R.id.btnCustomVoiceBid)
        val voiceEndCall = view.findViewById<Button>(R.id.btnEndVoiceCall)
        val fullscreenBtn = view.findViewById<Button>(R.id.btnPlayerFullscreen)

        fullscreenBtn?.setOnClickListener {
            val mainActivity = activity as? MainActivity
            mainActivity?.toggleFullscreenMode(true)
        }

        // Fixed offers of 25 and 50 cents per minute; the custom button asks for a rate first.
        voiceBid25?.setOnClickListener { submitVoiceAssistanceBid(25) }
        voiceBid50?.setOnClickListener { submitVoiceAssistanceBid(50) }
        voiceBidCustom?.setOnClickListener { showCustomBidDialog() }

        // Resets the panel to IDLE from any state, so the same button serves as Cancel Offer and
        // End Call.
        voiceEndCall?.setOnClickListener {
            val mainActivity = activity as? MainActivity
            mainActivity?.endWatcherSession()
            updateCoPresenceState(CoPresenceState.IDLE)
        }

        observeViewModel()
        return view
    }

    // ── LiveLink Two-Way State Machine ──

    internal var isLiveLinkRequestPending = false
    /**
     * Pending means requested but not yet approved, active means approved and dialed, muted
     * follows the mic. updateLiveLinkUI checks active first, so the pending label shows only while
     * active is false.
     */
    internal var isLiveLinkActive = false
    internal var isLiveLinkMuted = false

    /**
     * Assigned in onCreateView; updateLiveLinkUI uses them without checks, so it must not run
     * before that point.
     */
    private lateinit var btnLiveLinkRequest: Button
    private lateinit var btnLiveLinkToggleMute: Button
    private lateinit var btnLiveLinkDrop: Button

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mainActivity = activity as? MainActivity
        // Lets MainActivity route events to this instance; onDestroyView clears it only if it
        // still points here.
        mainActivity?.activeWatcherMapFragment = this

        // The work is posted to the main thread because it changes views and shows a dialog. Only
        // an approval for the watched session marks LiveLink active and dials SIP.
        mainActivity?.signalRManager?.liveLinkApprovedCallback = { streamId ->
            if (streamId == currentWatchingSessionId) {
                CoroutineScope(Dispatchers.Main).launch {
                    isLiveLinkRequestPending = false
                    isLiveLinkActive = true
                    isLiveLinkMuted = false
                    updateLiveLinkUI()

                    (activity as? MainActivity)?.let {
                        // Dials the activity's dynamic LiveLink SIP URI when it is set and
                        // non-empty, otherwise this fixed one.
                        var dialingSipUri = "sip:operator@server.example"
                        val liveLinkSipUri = it.dynamicLiveLinkSipUri
                        if (!liveLinkSipUri.isNullOrEmpty()) {
                            dialingSipUri = liveLinkSipUri
                        }
                        LiveLinkSipManager.initSip(it, dialingSipUri)
                    }

                    AlertDialog.Builder(requireContext())
                        .setTitle("🎙️ LiveLink Approved")
                        .setMessage("The operator has approved your two-way comms request. The dedicated sip.linphone.org tunnel is connecting.")
                        .setPositiveButton("OK", null)
                        .show()
                }
            }
        }

        mainActivity?.signalRManager?.liveLinkDroppedCallback = { streamId ->
            if (streamId == currentWatchingSessionId) {
                CoroutineScope(Dispatchers.Main).launch {
                    // The operator ended the link, so only the local SIP teardown and flag reset
                    // happen here, with no SignalR drop sent back.
                    isLiveLinkRequestPending = false
                    isLiveLinkActive = false
                    isLiveLinkMuted = false
                    updateLiveLinkUI()
                    currentWatchingSessionId?.let {
                        LiveLinkSipManager.dropLiveLink()
                    }

                    AlertDialog.Builder(requireContext())
                        .setTitle("🎙️ LiveLink Dropped")
                        .setMessage("The operator has dropped the two-way communications tunnel.")
                        .setPositiveButton("OK", null)
                        .show()
                }
            }
        }

        // A LiveLink call that ended or failed by itself (not a newer call's dial) goes back to the request button.
        LiveLinkSipManager.callStateCallback = { state, _ ->
            if (state == Call.State.End || state == Call.State.Released || state == Call.State.Error) {
                CoroutineScope(Dispatchers.Main).launch {
                    // Evaluated on the main thread after posting, so it sees the SIP state at that
                    // moment rather than when the event was raised; an event that arrives while
                    // LiveLink is not active changes nothing.
                    if (isLiveLinkActive && !LiveLinkSipManager.isCallActive()) {
                        isLiveLinkRequestPending = false
                        isLiveLinkActive = false
                        isLiveLinkMuted = false
                        updateLiveLinkUI()
                        LiveLinkSipManager.dropLiveLink()
                    }
                }
            }
        }

        // Applies to whatever is on, with no session check. The flag is set before the mic is
        // muted so the button reads Unmute Mic.
        mainActivity?.signalRManager?.forceMuteCallback = {
            CoroutineScope(Dispatchers.Main).launch {
                isLiveLinkMuted = true
                updateLiveLinkUI()
                LiveLinkSipManager.forceMuteMicrophone()

                AlertDialog.Builder(requireContext())
                    .setTitle("⚠️ Microphone Muted")
                    .setMessage("Your microphone has been force muted by the operator.")
                    .setPositiveButton("OK", null)
                    .show()
            }
        }
    }

    /**
     * Active shows mute and drop and hides request; inactive shows only the request button. For
     * example, active false and pending true gives a disabled "⏳ Requesting..." button and no mute
     * or drop buttons.
     */
    internal fun updateLiveLinkUI() {
        if (isLiveLinkActive) {
            btnLiveLinkRequest.visibility = View.GONE
            btnLiveLinkToggleMute.visibility = View.VISIBLE
            btnLiveLinkDrop.visibility = View.VISIBLE
            
            if (isLiveLinkMuted) {
                btnLiveLinkToggleMute.text = "Unmute Mic"
                btnLiveLinkToggleMute.setBackgroundColor(Color.parseColor("#D97706"))
            } else {
                btnLiveLinkToggleMute.text = "Mute Mic"
                btnLiveLinkToggleMute.setBackgroundColor(Color.parseColor("#16A34A"))
            }
        } else {
            btnLiveLinkRequest.visibility = View.VISIBLE
            btnLiveLinkToggleMute.visibility = View.GONE
            btnLiveLinkDrop.visibility = View.GONE
            
            if (isLiveLinkRequestPending) {
                btnLiveLinkRequest.text = "⏳ Requesting..."
                btnLiveLinkRequest.isEnabled = false
            } else {
                btnLiveLinkRequest.text = "🎙️ LiveLink Request"
                btnLiveLinkRequest.isEnabled = true
            }
        }
    }

    /**
     * Both the token and the party id are required; if either is missing, the status text asks for
     * login and nothing is loaded.
     */
    private fun refreshStreams() {
        val mainActivity = activity as? MainActivity
        val token = mainActivity?.authenticatedAccessTokenOrNull()
        val partyId = mainActivity?.authenticatedPartyIdOrNull()
        if (mainActivity == null || partyId == null || token == null) {
            watcherStatusText.visibility = View.VISIBLE
            watcherStatusText.text = "Log in to use Watch'er mapping."
            return
        }
        val signalRManager = mainActivity.signalRManager

        watcherStatusText.visibility = View.VISIBLE
        watcherStatusText.text = "Loading active streams..."

        // Tied to this view: leaving the screen cancels the load before its result reaches the view.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val prefs = requireContext().getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
            // Uses the saved accepted mission, or 29 when none is saved.
            val activeMissionId = prefs.getString("active_accepted_mission_id", null) ?: "29"
            // The blocking HTTP call runs on the IO dispatcher; a failed load yields a short or
            // empty list rather than an error.
            val missionSources = fetchMissionSources(token, activeMissionId)
            
            withContext(Dispatchers.Main) {
                // Stores the sources and adds the SignalR sessions (GetActiveSessions).
                refreshStreams(missionSources, signalRManager)
            }
        }
    }

    /**
     * Adds SignalR sessions first and mission sources after, so the spinner lists them in that
     * order; the third StreamSourceUiModel argument is false for sessions and true for mission
     * sources.
     */
    internal fun updateStreamSpinner() {
        val compiledStreams = mutableListOf<StreamSourceUiModel>()

        // Add SignalR sessions
        val streams = activeSessionsList.map {
            // A blank city, including one of only whitespace, shows as Unknown Location.
            val city = if (it.city.isBlank()) "Unknown Location" else it.city
            StreamSourceUiModel(it.sessionId, "${it.operatorName} ($city) [SignalR]", false)
        }
        compiledStreams.addAll(streams)

        // Add Mission Sources
        val missionStreams = activeMissionSourcesList.map {
            // Any sourceMode other than exactly SIMULATED_LIVE, including an empty one, is labeled
            // LIVE.
            val typeLabel = if (it.sourceMode == "SIMULATED_LIVE") "SIMULATED" else "LIVE"
            StreamSourceUiModel(it.streamId, "${it.displayName} · ${it.form} [$typeLabel]", true)
        }
        compiledStreams.addAll(missionStreams)

        // Replaced before the adapter is set, so the selection listener reads the new list.
        combinedStreamSources = compiledStreams

        val displayList = mutableListOf("Select a stream...")
        displayList.addAll(combinedStreamSources.map { it.displayName })

        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, displayList)
        // A new adapter resets the selection to the placeholder. Only the status text changes
        // below; its visibility stays as it was.
        streamSelectorSpinner.adapter = adapter

        if (combinedStreamSources.isEmpty()) {
            watcherStatusText.text = "No active streams found."
        } else {
            watcherStatusText.text = "Select a stream to watch"
        }
    }

    /**
     * Blocking GET of a mission's sources; call it off the main thread. Parsing happens only on
     * HTTP 200, and an exception partway through parsing leaves the entries parsed before it.
     */
    private fun fetchMissionSources(token: String, missionId: String): List<MissionPerceptionSourceDto> {
        val prefs = requireContext().getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
        var serverUrl = prefs.getString("server_url", "https://server.example") ?: "https://server.example"
        // Only one trailing "/" is removed, so the path join does not double it.
        if (serverUrl.endsWith("/")) serverUrl = serverUrl.dropLast(1)

        val result = mutableListOf<MissionPerceptionSourceDto>()
        try {
            val url = URL("$serverUrl/api/v1/missions/$missionId/sources")
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.requestMethod = "GET"
            urlConnection.setRequestProperty("Authorization", "Bearer $token")
            // Only the connect timeout is set; reads use the connection's default.
            urlConnection.connectTimeout = 5000

            val responseCode = urlConnection.responseCode
            if (responseCode == 200) {
                val responseText = urlConnection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(responseText)
                // A missing "sources" key reads as an empty array, and the opt getters give 0, ""
                // or false for absent fields instead of throwing.
                val sources = json.optJSONArray("sources") ?: JSONArray()
                for (i in 0 until sources.length()) {
                    val srcObj = sources.getJSONObject(i)
                    val dto = MissionPerceptionSourceDto(
                        missionStreamId = srcObj.optLong("missionStreamId"),
                        partyId = srcObj.optLong("partyId"),
                        displayName = srcObj.optString("displayName"),
                        form = srcObj.optString("form"),
                        subtype = srcObj.optString("subtype"),
                        presence = srcObj.optString("presence"),
                        role = srcObj.optString("role"),
                        streamId = srcObj.optString("streamId"),
                        antApplication = srcObj.optString("antApplication"),
                        sourceMode = srcObj.optString("sourceMode"),
                        isLive = srcObj.optBoolean("isLive"),
                        isPlayable = srcObj.optBoolean("isPlayable")
                    )
                    result.add(dto)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Picking the already watched session does nothing, so a repeated selection does not rejoin.
     * Without a MainActivity nothing changes, not even the watched id.
     */
    internal fun watchStream(sessionId: String) {
        if (currentWatchingSessionId == sessionId) return
        val mainActivity = activity as? MainActivity
        mainActivity?.let {
            currentWatchingSessionId = sessionId
            
            // Attach the remote video renderer
            val videoContainer = view?.findViewById<ViewGroup>(R.id.watcherVideoContainer)
            if (videoContainer != null) {
                // Attached before performWatcherJoin is called; skipped when the view is already
                // gone.
                it.attachRemoteVideoRenderer(videoContainer)
            }
            
            // Delegate the join to MainActivity
            it.performWatcherJoin(sessionId)
            // Hidden as soon as the join is requested, without waiting for its result.
            watcherStatusText.visibility = View.GONE
        }
    }

    private fun observeViewModel() {
        // Collected while this view lives; a new view (onCreateView) collects again.
        viewLifecycleOwner.lifecycleScope.launch {
            // collectLatest cancels handling of an older marker list when a newer one arrives.
            viewModel.activeSeeErs.collectLatest { observeMapMarkers(it) }
        }
    }

    /**
     * Clears every marker and adds one per See'er; with a null map the whole call does nothing.
     * Each marker's tag holds the raw party id, which the marker click handler passes to
     * selectSeeEr.
     */
    internal fun updateMapMarkers(seeErs: List<SeeErMarker>) {
        googleMap?.clear()
        seeErs.forEach {
            // Id "42" is titled "P=42", while "p=42" stays as it is because the prefix check
            // ignores case.
            val pIdFormatted = if (it.partyId.startsWith("P=", ignoreCase = true)) it.partyId else "P=${it.partyId}"
            val status = if (it.isThrallCasting) "🔴 LIVE ThrallCast" else "🟡 Available See'er"
            // Casting See'ers get green markers, available ones yellow.
            val hue = if (it.isThrallCasting) BitmapDescriptorFactory.HUE_GREEN else BitmapDescriptorFactory.HUE_YELLOW

            val markerOptions = MarkerOptions()
                .position(LatLng(it.lat, it.lon))
                .title("$pIdFormatted ($status)")
                .snippet(if (it.isThrallCasting) "Tap to view live ThrallCast" else "Logged in & Available")
                .icon(BitmapDescriptorFactory.defaultMarker(hue))

            val marker = googleMap?.addMarker(markerOptions)
            marker?.tag = it.partyId
        }
    }

    /**
     * Without a logged-in party the map is never stored, so this map instance gets no camera,
     * listeners or markers.
     */
    override fun onMapReady(map: GoogleMap) {
        val mainActivity = activity as? MainActivity
        if (mainActivity?.authenticatedPartyIdOrNull() == null) {
            watcherStatusText.visibility = View.VISIBLE
            watcherStatusText.text = "Log in to use Watch'er mapping."
            return
        }
        googleMap = map

        googleMap?.mapType = GoogleMap.MAP_TYPE_HYBRID
        googleMap?.isBuildingsEnabled = true

        val uiSettings = googleMap?.uiSettings
        uiSettings?.isZoomControlsEnabled = true
        uiSettings?.isCompassEnabled = true
        uiSettings?.isZoomGesturesEnabled = true
        uiSettings?.isScrollGesturesEnabled = true
        uiSettings?.isTiltGesturesEnabled = true
        uiSettings?.isRotateGesturesEnabled = true

        // Opens zoomed out to zoom 1, flat and facing north.
        val cameraPosition = CameraPosition.Builder()
            .target(LatLng(25.0, -95.0))
            .zoom(1f)
            .tilt(0f)
            .bearing(0f)
            .build()

        googleMap?.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))

        // Each time the camera settles, the visible box goes to the view model as south, north,
        // west and east edges, together with the SignalR manager.
        googleMap?.setOnCameraIdleListener {
            val bounds = googleMap?.projection?.visibleRegion?.latLngBounds
            if (bounds != null) {
                val mainActivity = activity as? MainActivity
                val mgr = mainActivity?.signalRManager
                viewModel.onMapBoundsChanged(
                    bounds.southwest.latitude, bounds.northeast.latitude,
                    bounds.southwest.longitude, bounds.northeast.longitude, mgr
                )
            }
        }

        // Returning true consumes the click, so the default info window and camera move do not
        // run; the handler zooms to 16.5 itself.
        googleMap?.setOnMarkerClickListener { marker ->
            val partyId = marker.tag as? String
            partyId?.let { viewModel.selectSeeEr(it) }
            googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.position, 16.5f))
            true
        }
    }

    /**
     * Requires login. The target is the watched session or, if none, the first session
     * MainActivity retrieved, and that session must carry a See'er party id above 0.
     */
    private fun submitVoiceAssistanceBid(centsPerMinute: Int) {
        val mainActivity = activity as? MainActivity
        val token = mainActivity?.authenticatedAccessTokenOrNull()
        if (mainActivity == null || mainActivity.authenticatedPartyIdOrNull() == null || token == null) {
            Toast.makeText(requireContext(), "Please log in before using Director intercom.", Toast.LENGTH_SHORT).show()
            return
        }
        // Try to acquire target session ID
        val retrievedList = mainActivity.retrievedSessionsList ?: emptyList()
        var targetSessionId = currentWatchingSessionId
        if (targetSessionId.isNullOrEmpty() && retrievedList.isNotEmpty()) {
            targetSessionId = retrievedList[0].sessionId
        }

        if (targetSessionId.isNullOrEmpty()) {
            Toast.makeText(requireContext(), "Please select an active live stream first.", Toast.LENGTH_SHORT).show()
            return
        }

        // A watched session that is missing from retrievedList also yields no See'er id and stops
        // here.
        val activeSession = retrievedList.firstOrNull { it.sessionId == targetSessionId }
        val targetSeeErPartyId = activeSession?.seeerPartyId?.takeIf { it > 0L }
        if (targetSeeErPartyId == null) {
            Toast.makeText(requireContext(), "The selected stream has no authenticated See'er identity.", Toast.LENGTH_SHORT).show()
            return
        }
        // The panel shows OFFER_SENT and the rate is stored on the activity before the request
        // goes out; a non-200 reply or an exception puts the panel back to IDLE.
        updateCoPresenceState(CoPresenceState.OFFER_SENT, centsPerMinute)
        mainActivity.watcherOfferCentsPerMinute = centsPerMinute

        val prefs = requireContext().getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
        var serverUrl = prefs.getString("server_url", "https://server.example") ?: "https://server.example"
        // Same single-slash trim as in fetchMissionSources.
        if (serverUrl.endsWith("/")) serverUrl = serverUrl.dropLast(1)

        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val url = URL("$serverUrl/api/v1/mobile/voice-offer")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.setRequestProperty("Content-Type", "application/json")
                connection.connectTimeout = 5000
                connection.doOutput = true

                val jsonPayload = JSONObject().apply {
                    put("targetSeeErPartyId", targetSeeErPartyId)
                    put("rateCentsPerMinute", centsPerMinute)
                    // The saved accepted mission, as the stream list uses; 29 when none is saved.
                    put("missionId", prefs.getString("active_accepted_mission_id", null) ?: 29)
                    put("sessionId", targetSessionId)
                }

                // Writing the body and then reading responseCode sends the request; the connection
                // is closed before the result is shown.
                val writer = OutputStreamWriter(connection.outputStream)
                writer.write(jsonPayload.toString())
                writer.flush()
                writer.close()

                val responseCode = connection.responseCode
                connection.disconnect()
                // Success leaves the panel at OFFER_SENT; this method never moves it to ACCEPTED.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(requireContext(), "Voice Assistance Offer Sent Successfully!", Toast.LENGTH_LONG).show()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        updateCoPresenceState(CoPresenceState.IDLE)
                        Toast.makeText(requireContext(), "Offer Failed: HTTP $responseCode", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    updateCoPresenceState(CoPresenceState.IDLE)
                    Toast.makeText(requireContext(), "Network Exception Sending Offer: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun showCustomBidDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("💎 Offer Custom Rate")

        val input = EditText(requireContext())
        input.hint = "Enter rate in ¢/min (e.g. 50, 100)"
        input.inputType = InputType.TYPE_CLASS_NUMBER
        builder.setView(input)

        builder.setPositiveButton("Submit Offer") { dialog, _ ->
            dialog.dismiss()
            // Empty input, or a value too large for Int, falls back to 50 cents. The number
            // keyboard has no signed flag, so a minus sign is not offered.
            val customVal = input.text.toString().toIntOrNull() ?: 50
            submitVoiceAssistanceBid(customVal)
        }
        builder.setNegativeButton("Cancel", null)
        builder.show()
    }

    override fun onResume() {
        super.onResume()
        val mainActivity = activity as? MainActivity
        // Reapplies the page's operator preference each time this screen returns to the
        // foreground.
        mainActivity?.enforceCurrentPageOperatorPreference()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val mainActivity = activity as? MainActivity
        // Only the fragment still registered clears the shared state, so a newer instance's
        // registration is left alone.
        if (mainActivity != null && mainActivity.activeWatcherMapFragment == this) {
            mainActivity.activeWatcherMapFragment = null
            // The LiveLink callbacks point at this view; a new view (onViewCreated) sets them again.
            mainActivity.signalRManager.liveLinkApprovedCallback = null
            mainActivity.signalRManager.liveLinkDroppedCallback = null
            mainActivity.signalRManager.forceMuteCallback = null
        }
    }

    /**
     * Posted to the UI thread, so any thread may call it. Views are looked up on each call and
     * skipped through ?. once the view is gone; rateCents appears only in the status text and
     * defaults to 25.
     */
    fun updateCoPresenceState(state: CoPresenceState, rateCents: Int = 25) {
        activity?.runOnUiThread {
            val bidPanel = view?.findViewById<View>(R.id.voiceBiddingLayout)
            val activeControlsLayout = view?.findViewById<View>(R.id.voiceActiveLayout)
            val activeStatusText = view?.findViewById<TextView>(R.id.voiceActiveStatusText)
            val endCallBtn = view?.findViewById<Button>(R.id.btnEndVoiceCall)

            when (state) {
                // IDLE only swaps the panels; the text and colors set by earlier states stay until
                // the next non-idle state replaces them.
                CoPresenceState.IDLE -> {
                    activeControlsLayout?.visibility = View.GONE
                    bidPanel?.visibility = View.VISIBLE
                }
                CoPresenceState.OFFER_SENT -> {
                    bidPanel?.visibility = View.GONE
                    activeControlsLayout?.visibility = View.VISIBLE
                    activeControlsLayout?.setBackgroundColor(Color.parseColor("#78350F")) // Warm/Orange warning
                    activeStatusText?.text = "⏳ Offer sent to See'er (${rateCents}¢/min)... Waiting for acceptance"
                    activeStatusText?.setTextColor(Color.parseColor("#FBBF24"))
                    endCallBtn?.text = "Cancel Offer"
                }
                CoPresenceState.ACCEPTED -> {
                    bidPanel?.visibility = View.GONE
                    activeControlsLayout?.visibility = View.VISIBLE
                    activeControlsLayout?.setBackgroundColor(Color.parseColor("#064E3B")) // Calm/Emerald safe green
                    activeStatusText?.text = "🟢 Live Co-Presence Active (${rateCents}¢/min)"
                    activeStatusText?.setTextColor(Color.parseColor("#34D399"))
                    endCallBtn?.text = "End Call"

                    // Acceptance also hides the status text and attaches the remote video
                    // renderer, as watchStream does.
                    watcherStatusText.visibility = View.GONE
                    val mainActivity = activity as? MainActivity
                    val videoContainer = view?.findViewById<ViewGroup>(R.id.watcherVideoContainer)
                    if (videoContainer != null && mainActivity != null) {
                        mainActivity.attachRemoteVideoRenderer(videoContainer)
                    }
                }
            }
        }
    }
}
