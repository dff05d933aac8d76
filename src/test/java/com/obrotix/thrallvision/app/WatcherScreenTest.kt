/*
 * Drives the Watch'er screen end to end under Robolectric against ThrallServer. Each test signs
 * in, seeds See'ers through the server's admin endpoints, launches MainActivity and taps into the
 * screen. It then acts by tapping visible text, handing the fragment a FakeGoogleMap or calling
 * the globe's EarthBridge, and polls with waitUntil until the hub records, server lists, dialogs,
 * toasts or views show the outcome. The @After step drops any LiveLink call before ending the app
 * and the server, because LiveLinkSipManager holds its call across tests.
 */
package com.obrotix.thrallvision.app

import android.app.AlertDialog
import android.media.AudioManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.obrotix.thrallvision.app.navigation.NavigationDestination
import com.obrotix.thrallvision.app.ui.watcher.submitVoiceAssistanceBid
import com.obrotix.thrallvision.stubs.ThrallServer
import com.obrotix.thrallvision.stubs.err
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WatcherScreenTest {
    /**
     * Assigned by watcherOnScreen, so any test that never calls it fails in stop when endApp reads
     * the field.
     */
    private lateinit var server: ThrallServer
    private lateinit var app: ActivityController<MainActivity>

    @After fun stop() {
        // Drops the process-wide LiveLink call first, so no SIP call outlives this test's server.
        LiveLinkSipManager.dropLiveLink()
        endApp(server)
    }

    /** What the far side does: an admin call on the replacement server. */
    private fun admin(name: String, query: String = "", body: String = "{}") {
        // Posts straight to the test server with its own OkHttpClient, outside the app, as the far
        // side would.
        val request = Request.Builder().url("${server.baseUrl}/admin/$name$query")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        // A reply other than 200 fails with the admin name as the message.
        OkHttpClient().newCall(request).execute().use { assertEquals(name, 200, it.code) }
    }

    /** Signed in, with Ada live in Lisbon (session s-2002) and an available See'er in Madrid, on the Watch'er screen. */
    private fun watcherOnScreen(): MainActivity {
        server = prepareHost()
        saveSession(server)
        // The first See'er is live with a session id s-2002, an operator name and a city; the
        // second has only a position, so it is merely available.
        admin("seeer", body = """{"partyId":2002,"latitude":38.72,"longitude":-9.14,"isThrallCasting":true,"sessionId":"s-2002","operatorName":"Ada","city":"Lisbon"}""")
        admin("seeer", body = """{"partyId":2003,"latitude":40.4,"longitude":-3.7}""")
        app = launch()
        val activity = app.get()
        // Waits for the welcome screen and for party 1001, the signed-in account, to be connected
        // to both hubs before tapping into the screen.
        waitUntil { activity.journeyController.welcomeScreenLayout.visibility == View.VISIBLE }
        waitUntil { server.telemetryHub.isConnected(1001) && server.liveLinkHub.isConnected(1001) }
        activity.tap("Watch'er")
        return activity
    }

    /**
     * The !! fails the test when no Watch'er map fragment is active.
     */
    private val MainActivity.fragment get() = activeWatcherMapFragment!!
    private fun MainActivity.view(id: Int): View = fragment.requireView().findViewById(id)
    private fun spinnerOf(activity: MainActivity) = activity.view(R.id.streamSelectorSpinner) as Spinner
    /**
     * Each JoinSession argument list, rendered as a JSON-style string such as
     * ["s-2002","Watcher"].
     */
    private fun joined() = server.telemetryHub.received.filter { it.method == "JoinSession" }.map { it.args.toString() }
    /**
     * Null when no dialog has been shown yet.
     */
    private fun dialogTitle() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }

    private fun MainActivity.watchAda() {
        tap("Refresh")
        // Two entries: the placeholder plus the live session; index 1 is the session.
        waitUntil { spinnerOf(this).adapter?.count == 2 }
        spinnerOf(this).setSelection(1)
        ShadowLooper.idleMainLooper()
        // Joining has happened once the telemetry hub records a JoinSession.
        waitUntil { joined().isNotEmpty() }
    }

    private fun MainActivity.mapWithMarkers(): FakeGoogleMap {
        // Feeds the fragment a fake map and settles its camera, then waits until both seeded
        // See'ers are markers.
        val map = FakeGoogleMap()
        fragment.onMapReady(map.map)
        map.settleCamera()
        waitUntil { map.markers.size == 2 }
        return map
    }

    @Test fun watcherScreenOpensWithItsMapAreaGlobeAndControls() {
        val activity = watcherOnScreen()
        assertEquals(View.VISIBLE, activity.consumerHomeContainer.visibility)
        val mapFragment = activity.fragment.childFragmentManager.findFragmentById(R.id.watcherMapContainer)
        assertTrue(mapFragment is SupportMapFragment)
        // Where Google Play services is absent the map area still opens, with the library's own notice.
        assertEquals(1, activity.view(R.id.watcherMapContainer)
            .findTexts("ThrallVision won't run without Google Play services, which are not supported by your device.").size)
        // Each control label must appear exactly once among visible views.
        for (label in listOf("Refresh", "🎙️ LiveLink Request", "25¢/min", "50¢/min", "Custom", "⛶ Full Screen", "Hands-Free Operator")) {
            assertEquals(label, 1, activity.window.decorView.findTexts(label).size)
        }
        val globe = shadowOf(activity.globeWebView)
        // The globe loads a bundled HTML page and exposes EarthBridge to its JavaScript.
        assertEquals("file:///android_res/raw/earth_globe.html", globe.lastLoadedUrl)
        assertTrue(globe.getJavascriptInterface("EarthBridge") is EarthWebBridge)
        // The Live Vantage host's card takes the same container; Home brings the Watch'er screen back.
        activity.loadLiveVantageRequests()
        // The Refresh label vanishing shows that the card replaced the Watch'er controls.
        assertEquals(0, activity.window.decorView.findTexts("Refresh").size)
        activity.onNavigate(NavigationDestination.HOME)
        assertEquals(1, activity.window.decorView.findTexts("Refresh").size)
    }

    @Test fun seeErsBecomeMarkersGreenWhenLiveAndATapSelectsAndZooms() {
        val activity = watcherOnScreen()
        val map = activity.mapWithMarkers()
        val titles = map.markers.map { it.title }
        // Titles carry the party id and the state; the live See'er gets the green hue and the
        // available one yellow.
        val live = titles.indexOf("P=2002 (🔴 LIVE ThrallCast)")
        val available = titles.indexOf("P=2003 (🟡 Available See'er)")
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, map.hue(live))
        assertEquals(BitmapDescriptorFactory.HUE_YELLOW, map.hue(available))
        // Tapping the live marker selects party 2002 and zooms to its coordinates at 16.5, which
        // the fake records as call name, target and zoom.
        map.tapMarker(live)
        assertEquals("2002", activity.watcherViewModel.selectedSeeEr.value?.partyId)
        assertEquals(listOf("newLatLngZoom", LatLng(38.72, -9.14), 16.5f), map.cameraMoves.last())
    }

    @Test fun refreshListsSessionsAndMissionSourcesAndPickingOneJoinsIt() {
        val activity = watcherOnScreen()
        // Mission 29 gains a live, playable simulated source, which Refresh must now list after
        // the session.
        admin("mission-source", "?missionId=29", """{"missionStreamId":7,"partyId":2004,"displayName":"Harbour cam","form":"Drone",
            "streamId":"m-7","sourceMode":"SIMULATED_LIVE","isLive":true,"isPlayable":true}""")
        activity.tap("Refresh")
        val spinner = spinnerOf(activity)
        waitUntil { spinner.adapter?.count == 3 }
        // Three entries: placeholder, the SignalR session labelled with name and city, and the
        // mission source tagged SIMULATED.
        assertEquals(listOf("Select a stream...", "Ada (Lisbon) [SignalR]", "Harbour cam · Drone [SIMULATED]"),
            (0 until 3).map { spinner.adapter.getItem(it) })
        // The mission source fetch must carry a bearer token.
        assertTrue(server.requests("/api/v1/missions/29/sources").single().headers["Authorization"]!!.startsWith("Bearer "))
        spinner.setSelection(1)
        ShadowLooper.idleMainLooper()
        waitUntil { joined().isNotEmpty() }
        // Selecting the session joins it in the Watcher role, and the video goes into the screen's
        // own container with a live caption.
        assertEquals(listOf("[\"s-2002\",\"Watcher\"]"), joined())
        assertSame(activity.view(R.id.watcherVideoContainer), activity.remoteVideoContainer)
        assertEquals(1, activity.remoteVideoContainer!!.findTexts("📡 Ada (Lisbon) · LIVE").size)
    }

    @Test fun voiceOffersWaitThenFollowTheSeeErsAnswerOrAFailure() {
        val activity = watcherOnScreen()
        activity.watchAda()
        // The stored accepted mission id must travel with the offer as its mission field.
        prefs().edit().putString("active_accepted_mission_id", "m-41").commit()
        val bidding = activity.view(R.id.voiceBiddingLayout)
        val status = activity.view(R.id.voiceActiveStatusText) as TextView
        activity.tap("Custom")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText("lots")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("⏳ Offer sent to See'er (50¢/min)... Waiting for acceptance", status.text)
        waitUntil { server.watcher.voiceOffers.size == 1 && ShadowToast.showedToast("Voice Assistance Offer Sent Successfully!") }
        // Compared in this order: watcher party, target See'er, rate in cents, session, mission.
        with(server.watcher.voiceOffers[0]) { assertEquals(listOf(1001L, 2002L, 50, "s-2002", "m-41"), listOf(watcherPartyId, targetSeeErPartyId, rateCentsPerMinute, sessionId, missionId)) }
        // A decline from the See'er brings the bidding panel back.
        admin("voice-offer-respond", "?status=declined")
        waitUntil { bidding.visibility == View.VISIBLE }

        activity.tap("25¢/min")
        waitUntil { server.watcher.voiceOffers.size == 2 }
        // An acceptance switches the status to active co-presence at the accepted rate; End Call
        // then restores the panel.
        admin("voice-offer-respond", "?status=accepted")
        waitUntil { status.text == "🟢 Live Co-Presence Active (25¢/min)" }
        activity.tap("End Call")
        assertEquals(View.VISIBLE, bidding.visibility)

        // From here on the voice-offer endpoint answers 500; the failure is shown as a toast and
        // the panel stays.
        server.post("/api/v1/mobile/voice-offer") { err(500, "down") }
        activity.tap("50¢/min")
        waitUntil { ShadowToast.showedToast("Offer Failed: HTTP 500") }
        assertEquals(View.VISIBLE, bidding.visibility)

        // A stream without a See'er identity sends nothing and leaves the panel as it was.
        activity.fragment.watchStream("m-7")
        activity.tap("25¢/min")
        assertTrue(ShadowToast.showedToast("The selected stream has no authenticated See'er identity."))
        assertEquals(View.VISIBLE, bidding.visibility)
    }

    @Test fun liveLinkRadioRequestApproveMuteForcedMuteDropsFromBothSides() {
        val activity = watcherOnScreen()
        activity.watchAda()
        activity.tap("🎙️ LiveLink Request")
        // The request button is disabled while a request is pending.
        assertFalse((activity.view(R.id.btnLiveLinkRequest) as Button).isEnabled)
        // The hub gets RequestLiveLink with the session id as its only argument.
        waitUntil { server.liveLinkHub.received.any { it.method == "RequestLiveLink" && it.args.toString() == "[\"s-2002\"]" } }
        admin("livelink-approve")
        waitUntil { dialogTitle() == "🎙️ LiveLink Approved" }
        val call = LiveLinkSipManager.currentCall!!
        // After approval the SIP call targets the operator user at the test server's host and
        // port.
        assertEquals("sip:operator@127.0.0.1:${server.port}", call.remoteAddress.asStringUriOnly())
        ShadowLooper.idleMainLooper()
        assertEquals(Call.State.StreamsRunning, call.state)
        val audio = activity.getSystemService(AudioManager::class.java)
        // An approved LiveLink turns the speakerphone on.
        assertTrue(audio.isSpeakerphoneOn)
        activity.tap("Mute Mic")
        assertTrue(call.microphoneMuted)
        activity.tap("Unmute Mic")
        assertFalse(call.microphoneMuted)
        // A forced mute from the far side mutes the call, shows a dialog, and turns the button
        // back to Unmute Mic.
        admin("livelink-force-mute")
        waitUntil { dialogTitle() == "⚠️ Microphone Muted" }
        assertTrue(call.microphoneMuted)
        assertEquals(1, activity.window.decorView.findTexts("Unmute Mic").size)
        admin("livelink-drop")
        waitUntil { dialogTitle() == "🎙️ LiveLink Dropped" }
        // A far-side drop clears currentCall at once; the call object reaches Released only after
        // the main looper runs.
        assertNull(LiveLinkSipManager.currentCall)
        ShadowLooper.idleMainLooper()
        assertEquals(Call.State.Released, call.state)

        activity.tap("🎙️ LiveLink Request")
        waitUntil { server.liveLinkHub.received.count { it.method == "RequestLiveLink" } == 2 }
        admin("livelink-approve")
        waitUntil { LiveLinkSipManager.currentCall != null }
        activity.tap("Drop LiveLink")
        waitUntil { server.liveLinkHub.received.any { it.method == "DropLiveLink" } }
        // The second argument of DropLiveLink is the session id.
        assertEquals("s-2002", server.liveLinkHub.received.last { it.method == "DropLiveLink" }.args[1].asString)
        assertNull(LiveLinkSipManager.currentCall)
        // A drop by the user turns the speaker off and puts the audio mode back to MODE_NORMAL.
        assertFalse(audio.isSpeakerphoneOn)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertEquals(1, activity.window.decorView.findTexts("🎙️ LiveLink Request").size)

        activity.tap("🎙️ LiveLink Request")
        waitUntil { server.liveLinkHub.received.count { it.method == "RequestLiveLink" } == 3 }
        admin("livelink-approve")
        waitUntil { LiveLinkSipManager.currentCall?.state == Call.State.StreamsRunning }
        LiveLinkSipManager.startLiveLink(activity, "3123", false) // another room: the old call drops, the speaker stays
        // The room number becomes the user part of the target URI, on a fixed host and port.
        assertEquals("sip:3123@thrallfone.net:5055", LiveLinkSipManager.currentCall!!.remoteAddress.asStringUriOnly())
        assertTrue(audio.isSpeakerphoneOn)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        LiveLinkSipManager.currentCall!!.terminate() // the far end hangs up
        // When the far end hangs up, the request button returns, Drop LiveLink goes, and the mode
        // is back to normal.
        waitUntil { activity.window.decorView.findTexts("🎙️ LiveLink Request").size == 1 }
        assertEquals(0, activity.window.decorView.findTexts("Drop LiveLink").size)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }

    @Test fun talkJoinsTheConferenceOverSipEndsWithByeAndAPinTapCallsTheSeeEr() {
        val activity = watcherOnScreen()
        activity.watchAda()
        activity.tap("25¢/min")
        waitUntil { server.watcher.voiceOffers.size == 1 }
        admin("voice-offer-respond", "?status=accepted")
        waitUntil { server.watcher.talks.size == 1 }
        val talk = server.watcher.talks.values.single()
        // Lets a second of looper time pass for the SIP registration and invite.
        idleFor(1_000)
        val room = "sip:${talk.conferenceRoom}@127.0.0.1:${server.port}"
        // The call must go to the talk's conference room, from a display name built from watcher
        // party 1001, and be confirmed.
        waitUntil { server.watcher.sipCalls.values.any { it.requestUri == room && it.from.startsWith("\"Watcher_1001\"") && it.confirmed } }
        // The first SIP message the server saw is a REGISTER to itself.
        assertTrue(server.watcher.sipReceived.first().startsWith("REGISTER sip:127.0.0.1:${server.port} SIP/2.0"))
        activity.tap("End Call")
        // End Call hangs up the SIP call and sends EndTalkChannel with the session id and the talk
        // session id.
        waitUntil { server.watcher.sipCalls.isEmpty() && server.telemetryHub.received.any { it.method == "EndTalkChannel" } }
        assertEquals("[\"s-2002\",\"${talk.talkSessionId}\"]", server.telemetryHub.received.last().args.toString())

        activity.mapWithMarkers()
        val bridge = shadowOf(activity.globeWebView).getJavascriptInterface("EarthBridge") as EarthWebBridge
        // A pin tap on an online See'er asks first; confirming dials party 2003 directly over SIP.
        bridge.onPinClick("""{"partyId":2003,"isOnline":true}""")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { server.watcher.sipCalls.values.any { it.requestUri == "sip:2003@127.0.0.1:${server.port}" } }
        app.pause().stop().destroy() // the app closes: its call is hung up
        waitUntil { server.watcher.sipCalls.isEmpty() }
    }

    @Test fun aRefusedOrUnsentBidIsShownAsAFailure() {
        val activity = watcherOnScreen()
        // The bid endpoint now answers 500; the second URL has nothing listening on port 1, so its
        // request fails before any reply.
        server.post("/api/voice/bid/create") { err(500, "down") }
        val token = activity.authenticatedAccessTokenOrNull()
        // Both bid paths, the fragment's and the activity's, are tried against each URL; the toast
        // prefix tells an HTTP refusal from a network failure.
        for ((url, shown) in listOf(server.baseUrl to "Offer Failed: HTTP 500", "http://127.0.0.1:1" to "Network Exception Sending Offer")) {
            // Cleared so that the wait sees only this attempt's toast.
            ShadowToast.reset()
            activity.lifecycleScope.launch { activity.fragment.submitVoiceAssistanceBid(url, token, "s-2002", 2002L, 25) }
            waitUntil { ShadowToast.getTextOfLatestToast().orEmpty().startsWith(shown) }
            ShadowToast.reset()
            // The activity's path runs on the IO dispatcher, unlike the fragment's.
            activity.lifecycleScope.launch(Dispatchers.IO) { activity.submitVoiceAssistanceBidFromWatcher(url, "s-2002", 1001L, "Demo", 25) }
            waitUntil { ShadowToast.getTextOfLatestToast().orEmpty().startsWith(shown) }
        }
    }

    @Test fun leavingTheScreenStopsItsWorkAndANewScreenStartsItAgain() {
        val activity = watcherOnScreen()
        val old = activity.fragment
        val oldMap = activity.mapWithMarkers()
        val crashes = CopyOnWriteArrayList<Throwable>()
        // Uncaught exceptions from any thread are collected instead of crashing, so late callbacks
        // into the removed fragment show up as failures.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        val answer = CountDownLatch(1)
        // The sources request blocks on the latch and then fails with 503, so its reply lands
        // after the fragment is gone.
        server.get("/api/v1/missions/{missionId}/sources") { answer.await(); err(503, "slow") }
        activity.tap("Refresh")
        waitUntil { server.requests("/api/v1/missions/29/sources").isNotEmpty() }
        // Removed while the request is still pending; only then is the reply released.
        activity.supportFragmentManager.beginTransaction().remove(old).commitNow()
        answer.countDown()
        activity.signalRManager.forceMuteCallback?.invoke() // the operator's ForceMute reaches no screen
        idleFor(1_000)
        // The old handler goes back before asserting, so a failure here cannot leave collection on
        // for later tests.
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(emptyList<Throwable>(), crashes)

        // A third See'er is seeded: the new screen's map must show three markers while the old
        // fake map stays at two.
        admin("seeer", body = """{"partyId":2005,"latitude":41.1,"longitude":-8.6}""")
        activity.showWatcherScreen()
        val map = FakeGoogleMap()
        activity.fragment.onMapReady(map.map)
        map.settleCamera()
        waitUntil { map.markers.size == 3 }
        assertEquals(2, oldMap.markers.size)
        // The new screen registers the ForceMute callback again.
        assertTrue(activity.signalRManager.forceMuteCallback != null)
    }

    @Test fun fullScreenAndBackAndTheOperatorSwitchOnThisScreen() {
        val activity = watcherOnScreen()
        val video = activity.view(R.id.watcherVideoContainer)
        val home = video.parent
        // Full screen moves the video container into the main frame; back returns it to its old
        // parent without finishing the activity.
        activity.tap("⛶ Full Screen")
        assertSame(activity.mainFrameLayout, video.parent)
        activity.onBackPressedDispatcher.onBackPressed()
        assertSame(home, video.parent)
        assertFalse(activity.isFinishing)
        assertEquals(View.VISIBLE, activity.consumerHomeContainer.visibility)

        // Each tap flips operator_pref_watcher; switching it back on opens the operator websocket.
        activity.tap("Hands-Free Operator")
        assertFalse(prefs().getBoolean("operator_pref_watcher", true))
        activity.tap("Hands-Free Operator")
        assertTrue(prefs().getBoolean("operator_pref_watcher", false))
        waitUntil { server.requests("/api/ws-operator").isNotEmpty() }
    }

    @Test fun globePinsOpenTheParticipantActionReadyRefreshesAndZoomOpensTheLocalMap() {
        val activity = watcherOnScreen()
        val globe = shadowOf(activity.globeWebView)
        val bridge = globe.getJavascriptInterface("EarthBridge") as EarthWebBridge
        // Once told the globe is ready, the app pushes pins as a setPins(...) script call; the
        // JSON array is cut out of that script text.
        bridge.onGlobeReady()
        waitUntil { globe.lastEvaluatedJavascript?.startsWith("setPins(") == true }
        val pins = JSONArray(globe.lastEvaluatedJavascript.removePrefix("setPins(").removeSuffix(")"))
        val ada = (0 until pins.length()).map(pins::getJSONObject).single { it.getLong("partyId") == 2002L }
        assertEquals(listOf("Ada", "s-2002", true, 38.72), listOf(ada["pseudoName"], ada["sessionId"], ada["isThrallCasting"], ada["lat"]))

        // Several pins at once open a chooser that labels each as live stream or online.
        bridge.onMultiPinClick(pins.toString())
        val chooser = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(setOf("🟢 [LIVE STREAM] Ada", "🟡 [ONLINE] See'er 2003"),
            (0 until chooser.listView.adapter.count).map { chooser.listView.adapter.getItem(it).toString() }.toSet())
        // A single pin opens the participant dialog; confirming it joins the session as Watcher.
        bridge.onPinClick(ada.toString())
        assertEquals("Ada (Seeer)", dialogTitle())
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { joined() == listOf("[\"s-2002\",\"Watcher\"]") }

        val map = FakeGoogleMap()
        activity.fragment.onMapReady(map.map)
        // Zooming in from the globe moves the local map to that point at 13.5 and announces it.
        bridge.onZoomTransitionToLocal(38.72, -9.14)
        assertEquals("📍 Transitioned to High-Res Satellite View", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("newLatLngZoom", LatLng(38.72, -9.14), 13.5f), map.cameraMoves.last())
    }
}
