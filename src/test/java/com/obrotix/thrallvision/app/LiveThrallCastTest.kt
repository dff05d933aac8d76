/*
 * Robolectric tests that run a signed-in MainActivity against the stub ThrallServer, covering live
 * casting from glasses and from the fallback camera, the telemetry hub, frame replay, watch
 * requests, Super-Watcher commands, operator commands, voice bids and Live Vantage. Every test
 * begins in signedIn, which prepares the host, saves a session, launches the activity with window
 * focus, waits until party 1001 is connected on the hub and opens the Live POV screen. Tests act
 * through UI taps and through admin calls on the server side. Uploads and hub traffic finish
 * asynchronously, so they then poll with waitUntil. All server-side assertions read the shared
 * cast view of server.sessions, and stop tears down streaming before ending the app.
 */
package com.obrotix.thrallvision.app

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.Switch
import com.meta.wearable.dat.core.types.RegistrationState
import com.obrotix.thrallvision.app.navigation.NavigationDestination
import com.obrotix.thrallvision.stubs.ThrallServer
import com.obrotix.thrallvision.stubs.err
import io.antmedia.webrtcandroidframework.api.IWebRTCClient.StreamSource
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class LiveThrallCastTest {
    /**
     * Replaced in every signedIn call, so each test talks to its own stub server.
     */
    private lateinit var server: ThrallServer
    private lateinit var activity: MainActivity
    /**
     * A getter rather than a stored value, so it always reads the sessions of the server that the
     * current signedIn created.
     */
    private val cast get() = server.sessions

    /**
     * The session must be saved before launch so that the activity starts signed in; otherwise it
     * would open on the login screen.
     */
    @Before fun signedIn() {
        server = prepareHost()
        saveSession(server)
        // The app in front, with its window focused as on a phone.
        activity = launch().windowFocusChanged(true).get()
        // Party 1001 is the identity the tests treat as the signed-in user. Waiting here lets
        // hub-driven tests send to it at once.
        waitUntil { server.telemetryHub.isConnected(1001) }
        activity.onNavigate(NavigationDestination.LIVE_POV)
    }

    /**
     * Streaming is stopped before endApp, so the activity's SignalR streaming is ended before the
     * app and server are torn down.
     */
    @After fun stop() { activity.stopSignalRStreaming(); endApp(server) }

    /** The far side acting through the server's admin calls. */
    private fun admin(name: String, vararg fields: Pair<String, Any>): Int =
        OkHttpClient().newCall(Request.Builder().url("${server.baseUrl}/admin/$name")
            .post(JSONObject(fields.toMap()).toString().toRequestBody("application/json".toMediaType())).build()).execute().use { it.code }

    /** The first value of a JPEG's luminance table: 27 at quality 30, 20 at 40, 5 at 85. */
    private fun quantizer(jpeg: ByteArray): Int =
        (0 until jpeg.size - 1).first { jpeg[it] == 0xFF.toByte() && jpeg[it + 1] == 0xDB.toByte() }.let { jpeg[it + 5].toInt() and 0xFF }

    /**
     * Returns only once the activity has a session id and at least one frame is stored under it.
     * framesOf is looked up by id alone, which the fallback test relies on for a local id that is
     * absent from cast.sessions.
     */
    private fun startCard(): String {
        activity.tap("Start Live ThrallCast")
        waitUntil { activity.activeSessionId.isNotEmpty() && cast.framesOf(activity.activeSessionId).isNotEmpty() }
        return activity.activeSessionId
    }

    /**
     * Takes the most recent hub message with that method name, so repeated calls are judged by the
     * latest one. Returns null if the method was never invoked.
     */
    private fun invoked(method: String) = server.telemetryHub.received.lastOrNull { it.method == method }?.args?.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Covers the glasses path: SDK registration, connection, compression and interval settings,
     * the WebRTC publish call, throttled uploads and a clean stop.
     */
    @Test fun glassesCastRegistersAndUploadsAtTheChosenQualityAndIntervalUntilStopped() {
        activity.ensureSdkInitialized()
        activity.startRegistration()
        waitUntil { activity.latestRegistrationState == RegistrationState.REGISTERED }
        activity.tap("Connect Glasses")
        waitUntil { activity.activeSessionTextView.text == "Active Session: Yes" }
        // Quality 30 is what makes the uploaded JPEG's first luminance value 27, as asserted
        // further down.
        activity.onUpdateJpegCompression(30)
        // A 60-second interval allows a single upload while the device keeps producing frames,
        // which the frame-count check below exploits.
        activity.onUpdateFpsLimit(60_000)
        val clients = mutableListOf<RecordingClient>()
        // The factory must be swapped before the cast starts, so that the client the cast creates
        // is a RecordingClient the test can inspect.
        activity.webrtcController.clientFactory = { config, onStats -> RecordingClient(config, onStats).also { clients += it } }
        activity.tap("Start Live ThrallCast")
        waitUntil { cast.sessions.size == 1 && cast.framesOf(cast.sessions.keys.single()).isNotEmpty() }
        val session = cast.sessions.values.single()
        assertEquals(session.sessionId, activity.activeSessionId)
        val client = clients.single()
        assertEquals("the glasses' frames", StreamSource.CUSTOM, client.config.videoSource)
        // Simulates the WebSocket opening; the publish call checked below is expected to follow
        // from it.
        client.config.webRTCListener.onWebSocketConnected()
        idleFor(1)
        assertEquals(listOf("publish ${session.sessionId} ${activity.authenticatedAccessTokenOrNull()}"), client.calls.filter { it.startsWith("publish") })
        assertTrue(activity.castSessionTextView.text.contains("Live: ${server.baseUrl}/live/${session.shareToken}"))
        val seen = activity.frameCount
        // Twenty more frames seen by the app but still one upload shows that the interval, not the
        // frame rate, limits uploads.
        waitUntil { activity.frameCount >= seen + 20 }
        assertEquals("one frame per interval", 1, cast.framesOf(session.sessionId).size)
        assertEquals(27, quantizer(cast.framesOf(session.sessionId)[0].bytes))

        // A 33 ms interval lets uploads keep pace with frames, so four uploads arrive quickly.
        activity.onUpdateFpsLimit(33)
        waitUntil { cast.framesOf(session.sessionId).size >= 4 }
        // The regex is passed as the failure message too, so a mismatch prints the actual
        // telemetry line.
        assertTrue(activity.telemetryTextView.text.toString(),
            Regex("Frames: \\d+ \\| Size: [\\d.]+ KB \\| FPS: [\\d.]+").matches(activity.telemetryTextView.text))
        // The stop call is asserted right after the tap, with no wait, so the client must receive
        // it synchronously.
        activity.tap("Stop Live ThrallCast")
        assertTrue(client.calls.contains("stop ${session.sessionId}"))
        // Also waits until no frame is being compressed, so the count taken below does not start
        // mid-frame.
        waitUntil { !session.isActive && !activity.isCompressingFrame }
        // The uploads run in real time: a frame already on its way may still land in the first second, none in the next.
        fun realSecond() = repeat(10) { idleFor(100); Thread.sleep(100) }
        // Each realSecond is ten rounds of 100 ms simulated idle plus 100 ms real sleep. The count
        // is taken after the first and must not change during the second.
        realSecond()
        val sent = cast.framesOf(session.sessionId).size
        realSecond()
        assertEquals(sent, cast.framesOf(session.sessionId).size)
        assertTrue(activity.castSessionTextView.text.startsWith("ThrallCast ended"))
    }

    /**
     * Without glasses the card falls back to the phone camera; a second start while session
     * creation fails must fall back to a local id.
     */
    @Test fun fallbackCardCastsAndAFailedRegistrationUsesALocalIdWithoutOldLinks() {
        val first = startCard()
        assertEquals("Preview Source: Fallback phone camera", activity.previewSourceTextView.text.toString())
        // By the quantizer note, 20 matches quality 40, the quality this card uploads at with no
        // compression setting made.
        assertEquals(20, quantizer(cast.framesOf(first)[0].bytes))
        assertTrue(activity.operatorStatusTextView.text.contains("LIVE"))
        activity.tap("Stop Live ThrallCast")
        assertFalse(activity.isSignalRStreaming)

        // Overrides the session-creation route with a 503, so the next start cannot register a
        // session on the server.
        server.post("/api/sessions") { err(503, "Unavailable") }
        val local = startCard()
        // The local id never reaches cast.sessions, yet startCard still saw frames under it.
        assertFalse(cast.sessions.containsKey(local))
        // No live link is kept from the earlier, server-registered session.
        assertNull(activity.cachedLiveUrl)
        assertEquals("ThrallCast session: $local", activity.castSessionTextView.text.toString())
    }

    /**
     * The hub state shows in the operator status line: READY after joining, UNAVAILABLE after a
     * drop or a refused negotiation.
     */
    @Test fun hubJoinedAfterSignInShowsInOperatorStatusAndDropsShowDisconnected() {
        // A role recorded for 1001 shows the server has handled the join before the status line is
        // checked.
        waitUntil { server.partyRoles.containsKey(1001) }
        waitUntil { activity.operatorStatusTextView.text.contains("hub READY") }
        // Drops the party on the server side; the app must notice this without any action from the
        // user.
        server.telemetryHub.dropParty(1001)
        waitUntil { activity.operatorStatusTextView.text.contains("hub UNAVAILABLE") }

        // With negotiation refused, a freshly launched activity never connects, so its status must
        // reach UNAVAILABLE too.
        server.post("/telemetryhub/negotiate") { err(503, "Unavailable") }
        val refused = launch().get()
        waitUntil { refused.operatorStatusTextView.text.contains("hub UNAVAILABLE") }
    }

    @Test fun seekBarScrubsBackThroughRecentFrames() {
        startCard()
        // The size is read inside a lock on the list, so the read does not race updates to the
        // history.
        waitUntil { synchronized(activity.frameHistory) { activity.frameHistory.size } >= 5 }
        val bar = activity.frameHistorySeekBar
        val seek = shadowOf(bar).onSeekBarChangeListener
        // Progress 0 maps to the oldest kept frame, shown as frame 1, and switches playback into
        // SEEKING.
        seek.onProgressChanged(bar, 0, true)
        assertEquals(MainActivity.PlaybackMode.SEEKING, activity.currentPlaybackMode)
        assertTrue(activity.playbackStatusTextView.text.startsWith("Replay: frame 1 of "))
        assertEquals(View.VISIBLE, activity.playbackImageView.visibility)
        // The replayed bitmap is 640 pixels wide, the width of the frames kept in history.
        assertEquals(640, (activity.playbackImageView.drawable as BitmapDrawable).bitmap.width)
        // Progress 100 maps to the newest frame. The expected text is built from the total in the
        // label itself, so it reads frame N of N whatever N is.
        seek.onProgressChanged(bar, 100, true)
        val size = activity.playbackStatusTextView.text.split(" ").last()
        assertEquals("Replay: frame $size of $size", activity.playbackStatusTextView.text.toString())
        // Returning to live hides the replay image and resets the status to live.
        activity.tap("Back to live")
        assertTrue(activity.playbackStatusTextView.text.startsWith("Replay: live"))
        assertEquals(View.GONE, activity.playbackImageView.visibility)
    }

    /**
     * A watch request arriving from the server shows a dialog; accepting or declining is reported
     * back over the hub.
     */
    @Test fun watchRequestIsShownAndTheAnswerReachesTheServer() {
        val sessionId = startCard()
        // The server's watch-request call answers 200 while the cast is active.
        assertEquals(200, admin("watch-request", "seeerPartyId" to 1001, "watcherPartyId" to 2002, "watcherName" to "Wendy"))
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Wendy wants to watch your ThrallCast.", shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Acceptance is confirmed on the server side by watcher 2002 joining the session's
        // members.
        waitUntil { 2002L in cast.sessions.getValue(sessionId).members }
        // The hub arguments are the watcher id and the session id, serialised as a JSON array.
        assertEquals("[2002,\"$sessionId\"]", invoked("AcceptWatchRequest"))

        // This second request has no watcherName; only its decline is checked.
        admin("watch-request", "seeerPartyId" to 1001, "watcherPartyId" to 2003)
        // Waits for a new dialog object, not just any showing dialog, so the first dialog is not
        // clicked twice.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() !== dialog }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Declining sends only the watcher id.
        waitUntil { invoked("DeclineWatchRequest") == "[2003]" }
    }

    /**
     * Super-Watcher commands start capture only after their countdown, and only while the setting
     * is on; otherwise they are cancelled.
     */
    @Test fun superWatcherCommandActsAfterItsCountdownOnlyWithTheSettingOn() {
        // The Seeer role is chosen first, then Live POV is reopened, since choosing a role can
        // lead elsewhere.
        activity.journeyController.completeEntryRoleSelection("Seeer")
        activity.onNavigate(NavigationDestination.LIVE_POV)
        activity.tap("Super-Watcher: a director may start my stream")
        // The toggle counts only once the server has recorded the readiness report with enabled
        // true.
        waitUntil { cast.superWatcherReadiness[1001]?.get("enabled")?.asBoolean == true }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains services started earlier, so the checks below see only starts caused by the
        // command.
        while (app.nextStartedService != null) Unit
        admin("super-watcher-command", "partyId" to 1001, "action" to "announce_start_stream", "countdownSeconds" to 3)
        waitUntil { activity.logTextView.text.contains("announce_start_stream in 3s") }
        // At 2.5 s of a 3 s countdown nothing may have started yet; 750 ms more passes the
        // deadline and the video service must have been started.
        idleFor(2_500)
        assertNull(app.peekNextStartedService())
        idleFor(750)
        assertEquals(NativeMetaProofService.ACTION_START_VIDEO, app.nextStartedService.action)

        activity.tap("Super-Watcher: a director may start my stream")
        assertFalse(activity.superWatcherPreferences.enabled)
        // With the setting off, even a 1 s start_director command has to end as cancelled before
        // any capture.
        admin("super-watcher-command", "partyId" to 1001, "action" to "start_director", "countdownSeconds" to 1)
        waitUntil { activity.logTextView.text.contains("cancelled before capture") }
        assertNull(activity.activeOperatorConversationMode)
    }

    /**
     * Operator commands: share needs a cast, mark_event adds to the session's telemetry,
     * snap_image uploads media.
     */
    @Test fun operatorCommandsShareMarkAndSnapTheCast() {
        activity.handleOperatorAppCommand("share_stream")
        assertEquals("No ThrallCast to share yet.", toast())
        val id = startCard()
        activity.handleOperatorAppCommand("share_stream")
        // Sharing starts a chooser whose wrapped EXTRA_INTENT carries the live link in its text.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(android.content.Intent.EXTRA_TEXT)!!.contains("${server.baseUrl}/live/"))
        activity.handleOperatorAppCommand("mark_event")
        waitUntil { cast.sessions[id]!!.telemetry.any { "\"event\":\"mark\"" in it } }
        activity.handleOperatorAppCommand("snap_image")
        // Exactly one upload request, so one snap sends one image.
        waitUntil { server.requests("/api/v1/media/upload").size == 1 }
    }

    /**
     * Both voice-bid messages pushed by the server appear only as toasts, whose text is checked
     * verbatim.
     */
    @Test fun voiceBidsShowTheirToasts() {
        admin("voice-bid", "seeerPartyId" to 1001, "watcherName" to "Wendy", "durationSecs" to 120, "sessionCode" to "abc")
        waitUntil { toast() == "Wendy offers voice assistance (120s) on abc" }
        admin("voice-bid-response", "watcherPartyId" to 1001, "bidId" to "b1", "status" to "accepted")
        waitUntil { toast() == "Voice assistance offer accepted!" }
    }

    /**
     * The Live Vantage button toggles availability from the server's reply, and requests are shown
     * only while the host is available.
     */
    @Test fun liveVantageAvailabilityFollowsTheReplyAndRequestsShowWhileAvailable() {
        activity.loadLiveVantageRequests()
        val button = activity.liveVantageAvailabilityButton!!
        // Before availability is turned on, the server rejects a visitor request with 409.
        assertEquals(409, admin("live-vantage-request", "hostPartyId" to 1001, "roleName" to "Watch'er"))
        button.performClick()
        // Waits for the button to be enabled again as well as for the card text, so the reply has
        // been fully handled.
        waitUntil { button.isEnabled && activity.liveVantageCardTextView.text.startsWith("Live Vantage: available") }
        assertEquals("Live Vantage will accept visitor requests for five minutes.", toast())
        // Once available, the same request is accepted with 200 and reaches the card.
        assertEquals(200, admin("live-vantage-request", "hostPartyId" to 1001, "roleName" to "Watch'er"))
        waitUntil { activity.liveVantageCardTextView.text.startsWith("Watch'er wants to visit") }

        button.performClick()
        waitUntil { button.isEnabled && activity.liveVantageCardTextView.text == "Live Vantage: offline" }
        assertEquals("Live Vantage visitor requests are off.", toast())
        // A request pushed straight over the hub while offline is logged as ignored and leaves the
        // card unchanged.
        server.telemetryHub.send(1001, "ReceiveLiveVantageRequest", "r9", "Watch'er", "now")
        waitUntil { activity.logTextView.text.contains("Request from Watch'er ignored") }
        assertEquals("Live Vantage: offline", activity.liveVantageCardTextView.text.toString())
    }

    /**
     * The remaining hub calls of signalRManager are sent for real, and each one's effect is
     * checked on the stub server.
     */
    @Test fun theOtherHubCallsReachTheServerAndDoWhatTheyMean() {
        val gps = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.5; longitude = 13.4; accuracy = 5f; time = 1_000L }
        // Feeds a fixed GPS fix into the shadow LocationManager so the app reports 52.5, 13.4 for
        // party 1001.
        shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(gps)
        val id = startCard()
        val session = cast.sessions.getValue(id)
        // Starting the card should join the session, register as stream host and report location
        // before any explicit hub calls are made.
        waitUntil { 1001L in session.members && cast.streamHosts[id].orEmpty().isNotEmpty() && cast.locations[1001]?.latitude == 52.5 }
        val m = activity.signalRManager
        m.sendTelemetry(id, "{\"battery\":80}")
        m.reportSuperWatcherReadiness(true, false, true, 80, -1)
        m.broadcastAvailabilityForSession(1001, id, listOf("+15550100"), "live now")
        m.requestFeedAccess(1001)
        // Waits for all effects together, since the four calls complete in no guaranteed order.
        waitUntil { "{\"battery\":80}" in session.telemetry && cast.availabilityNotices.any { it.sessionId == id } &&
            cast.superWatcherReadiness[1001]?.get("phoneBattery")?.asInt == 80 && ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }

        // AtomicReference holds the callback results so the polling test thread sees values set by
        // the callbacks.
        val seeErs = AtomicReference<List<SeeErLocationDto>>()
        val sessions = AtomicReference<List<SessionDto>>()
        m.getAllActiveSeeErs { seeErs.set(it) }
        m.getActiveSessions { sessions.set(it) }
        waitUntil { seeErs.get() != null && sessions.get() != null }
        // Only party 1001 is active, at the simulated position, and flagged as casting.
        assertEquals(listOf(SeeErLocationDto(1001, 52.5, 13.4, isThrallCasting = true)), seeErs.get())
        assertEquals(listOf(id), sessions.get().map { it.sessionId })

        // Leaving the host group and then the session must empty the stream hosts and end the
        // server session.
        m.leaveStreamHostGroup(id)
        m.leaveSession(id)
        waitUntil { cast.streamHosts[id].isNullOrEmpty() && !session.isActive }
    }
}
