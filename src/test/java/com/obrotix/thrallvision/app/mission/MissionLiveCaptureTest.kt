/*
 * Runs the live evidence capture of the mission fulfilment panel against a stub ThrallServer and
 * the wearable simulator under Robolectric. setUp registers simulated glasses, opens a session and
 * lands on the accepted video mission. It swaps the WebRTC client factory so that every client
 * built is kept in clients, where its calls and listener can be read or driven. recording() takes
 * a capture from start, through the signalling socket coming up, to RECORDING. Each test then
 * advances virtual time with idleFor, taps controls by their text and reads panel views, server
 * state and diagnostics. tearDown stops transport and tracking before resetting the simulator and
 * the host.
 */
package com.obrotix.thrallvision.app.mission

import android.app.AlertDialog
import android.view.View
import com.meta.wearable.dat.core.WearablesSimulator
import com.meta.wearable.dat.core.types.RegistrationState
import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.app.RecordingClient
import com.obrotix.thrallvision.app.endApp
import com.obrotix.thrallvision.app.idleFor
import com.obrotix.thrallvision.app.launch
import com.obrotix.thrallvision.app.prefs
import com.obrotix.thrallvision.app.prepareHost
import com.obrotix.thrallvision.app.saveSession
import com.obrotix.thrallvision.app.tap
import com.obrotix.thrallvision.app.waitUntil
import com.obrotix.thrallvision.app.mission.MissionFulfillmentController.LiveCaptureState
import com.obrotix.thrallvision.stubs.ShadowJniCommon
import com.obrotix.thrallvision.stubs.ThrallServer
import com.obrotix.thrallvision.stubs.json
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Live evidence capture from the fulfilment panel: the glasses' stream published to the capture's WebRTC session. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowJniCommon::class], instrumentedPackages = ["org.webrtc"])
class MissionLiveCaptureTest {
    /**
     * Key into server.missions.missions for the mission accepted in setUp; its text supplies the
     * title and the duration rule the tests assert.
     */
    private val videoMission = "9a4e8b21-7c3d-4f6a-8e2b-5d1c0f9a7b02"
    private lateinit var server: ThrallServer
    private lateinit var activity: MainActivity
    private lateinit var panel: MissionFulfillmentController
    /**
     * A copy-on-write list lets the factory lambda append clients while the tests read size and
     * last().
     */
    private val clients = CopyOnWriteArrayList<RecordingClient>()

    /** The runner with glasses connected and the video mission accepted, on the Mission Run screen. */
    @Before fun setUp() {
        server = prepareHost()
        saveSession(server)
        // Party 1001 accepts the mission on the server before the activity is launched.
        server.missions.accept(1001, server.missions.missions[videoMission]!!, null)
        // commit() writes synchronously, so the device name is stored before launch() starts the
        // activity.
        prefs().edit().putString("selected_device_name", "Ray-Ban Meta (simulated)").commit()
        activity = launch().get()
        // Set right after launch and before any capture, so every client the WebRTC controller
        // builds is a RecordingClient and is appended to clients.
        activity.webrtcController.clientFactory = { config, onStats -> RecordingClient(config, onStats).also { clients += it } }
        activity.ensureSdkInitialized()
        activity.startRegistration()
        // Each wait lets the previous asynchronous step finish before the next call is made.
        waitUntil { activity.latestRegistrationState == RegistrationState.REGISTERED }
        activity.createSession()
        waitUntil { activity.activeSessionTextView.text == "Active Session: Yes" }
        waitUntil { activity.journeyController.welcomeScreenLayout.visibility == View.VISIBLE }
        // Tapping Missions raises a dialog whose positive button is pressed; the title wait then
        // shows the panel holds the video mission.
        activity.tap("Missions")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        panel = activity.missionFulfillmentController
        waitUntil { panel.titleView.text == "Market square video" }
    }

    /**
     * The WebRTC transport and the cadence tracker are stopped first, then the simulator is reset
     * and the app ended against the server.
     */
    @After fun tearDown() {
        activity.webrtcController.stopTransport()
        activity.cadenceTracker.stop()
        WearablesSimulator.reset()
        endApp(server)
    }

    /**
     * Posts the fields as one JSON object to the stub server's /admin/<name> endpoint, blocks for
     * the response and closes it at once; used to change a capture's status from the server side.
     */
    private fun admin(name: String, vararg fields: Pair<String, Any?>) =
        OkHttpClient().newCall(Request.Builder().url("${server.baseUrl}/admin/$name")
            .post(JSONObject(fields.toMap()).toString().toRequestBody("application/json".toMediaType())).build()).execute().close()

    /** Starts a capture; the media server's signalling socket comes up and the glasses' frames flow. */
    private fun recording(): String {
        activity.tap("🔴 START EVIDENCE CAPTURE")
        // Both conditions are needed: the state must reach VERIFYING_FRAMES and a client must
        // exist whose listener can be driven.
        waitUntil { panel.liveCaptureState == LiveCaptureState.VERIFYING_FRAMES && clients.size > 0 }
        // Simulates the media server's signalling socket connecting on the newest client, which
        // moves the panel on to RECORDING.
        clients.last().config.webRTCListener.onWebSocketConnected()
        waitUntil { panel.liveCaptureState == LiveCaptureState.RECORDING }
        // The !! fails the test with a NullPointerException if RECORDING is reached without a
        // session id.
        return panel.liveCaptureSessionId!!
    }

    @Test fun liveCaptureRecordsStopsFinalizesAndCommits() {
        assertEquals("Source: Live Wearable Capture", panel.sourceSummaryView.text.toString())
        val session = recording()
        // The first publish call carries the session id and the authenticated token, separated by
        // spaces.
        assertEquals("publish $session ${activity.authenticatedTokenOrNull()}", clients.last().calls.first { it.startsWith("publish") })
        assertEquals(session, activity.cadenceTracker.sessionId)
        assertTrue(ShadowToast.showedToast("Live evidence capture recording..."))
        // Seven seconds of virtual time lies inside the 6.0–12.0 s rule asserted in the last test,
        // so the stop is accepted and the duration starts with 7.
        idleFor(7_000)
        activity.tap("⏹️ STOP EVIDENCE CAPTURE")
        waitUntil { panel.submitButton.text == "📤 COMMIT EVIDENCE" }
        assertTrue(clients.last().calls.contains("stop $session"))
        val capture = server.missions.captures[session]!!
        assertTrue(panel.previewMetadataView.text.toString(), panel.previewMetadataView.text.startsWith("Duration: 7."))
        // The expected hash is built the same way: SHA-256 of the server's stored recording, two
        // lowercase hex digits per byte, cut to the first 12 characters.
        assertTrue(panel.previewMetadataView.text.endsWith("SHA: ${(capture.recording!!.let { java.security.MessageDigest.getInstance("SHA-256").digest(it) }
            .joinToString("") { "%02x".format(it) }).take(12)}..."))

        activity.tap("📤 COMMIT EVIDENCE")
        // The first commit is refused with CONSENT_NOT_GIVEN while the consent box is unticked;
        // after ticking the LIVE_STREAM_CAPTURE box the second commit succeeds.
        waitUntil { panel.submissionStatusView.text.endsWith("(CONSENT_NOT_GIVEN)") }
        activity.tap(MissionFulfillmentPresentation.consentCheckBoxText(null, "LIVE_STREAM_CAPTURE"))
        activity.tap("📤 COMMIT EVIDENCE")
        waitUntil { ShadowToast.showedToast("Live evidence committed successfully!") }
        val evidence = server.missions.assignments[0].evidence!!
        assertEquals("LIVE_STREAM_CAPTURE", evidence.acquisitionSource)
        // The committed evidence bytes equal the recording the media server assembled, byte for
        // byte.
        assertTrue(evidence.bytes.contentEquals(capture.recording))
        assertTrue(panel.submissionStatusView.text.startsWith("✅ Evidence supplied. Evidence: ${evidence.evidenceId}"))
    }

    @Test fun unconfirmedFramesFailTheStartAndReconcileFollowsTheServer() {
        // The working factory is saved so it can be restored once the failed start has been
        // checked.
        val factory = activity.webrtcController.clientFactory
        // With every client creation throwing, no frame reaches WebRTC, so the check reports
        // WebRTC=0.
        activity.webrtcController.clientFactory = { _, _ -> throw IllegalStateException("WebRTC engine unavailable") }
        activity.tap("🔴 START EVIDENCE CAPTURE")
        idleFor(10_000) // the glasses' frames arrive, but none is written into WebRTC
        waitUntil { panel.liveCaptureState == LiveCaptureState.ERROR }
        assertTrue(panel.liveStatusView.text.toString(), panel.liveStatusView.text.contains("Real frames were not confirmed (DAT="))
        assertTrue(panel.liveStatusView.text.endsWith(", WebRTC=0)."))
        activity.webrtcController.clientFactory = factory

        val session = recording()
        // The server's next finalization answer becomes PENDING, so the stop leaves the capture in
        // FINALIZATION_PENDING instead of ready to commit.
        server.missions.nextFinalization = "PENDING"
        idleFor(7_000)
        activity.tap("⏹️ STOP EVIDENCE CAPTURE")
        waitUntil { panel.liveCaptureState == LiveCaptureState.FINALIZATION_PENDING }
        // Counts LIVE_CAPTURE_FINALIZATION_PENDING entries in the recent diagnostics; one more
        // after a reconcile shows it polled the server and still saw PENDING.
        fun pendings() = MissionFulfillmentDiagnostics.getRecentEvents().count { it.eventName == "LIVE_CAPTURE_FINALIZATION_PENDING" }
        val before = pendings()
        activity.tap("RECONCILE / REFRESH STATUS")
        waitUntil { pendings() == before + 1 }
        assertTrue(server.requests.any { it.path.endsWith("/live-capture/$session") })

        // Marking the capture FAILED on the server makes the next reconcile show ERROR with the
        // assembly message and its code.
        admin("finish-live-capture", "streamSessionId" to session, "status" to "FAILED")
        activity.tap("RECONCILE / REFRESH STATUS")
        waitUntil { panel.liveCaptureState == LiveCaptureState.ERROR }
        assertEquals("Live capture: ERROR\nMedia server could not assemble the recording.\nMEDIA_ASSEMBLY_FAILED", panel.liveStatusView.text.toString())

        // With the stored session cleared, reconcile reports expired authentication; the text is
        // asserted right after the tap, without waiting.
        activity.secureSessionStore.clearSession()
        activity.tap("RECONCILE / REFRESH STATUS")
        assertEquals("Live capture: ERROR\nAuthentication expired during finalization", panel.liveStatusView.text.toString())
    }

    @Test fun aCaptureWithoutHashOrEvidenceIdStillBindsAndCommits() {
        val session = recording()
        server.missions.nextFinalization = "PENDING"
        idleFor(7_000)
        activity.tap("⏹️ STOP EVIDENCE CAPTURE")
        waitUntil { panel.liveCaptureState == LiveCaptureState.FINALIZATION_PENDING }
        // Finishing as FINALIZED lets the reconcile below fetch a ready capture.
        admin("finish-live-capture", "streamSessionId" to session, "status" to "FINALIZED")
        // The capture's status comes without its sha256 and the commit's answer without an evidenceId.
        val c = server.missions.captures[session]!!
        val live = "/api/v1/mission-fulfillment/{missionId}/tasks/{taskId}/live-capture/{sessionId}"
        // The status route now returns only the status, provisional evidence id and duration from
        // the stored capture, and the commit route a bare COMMITTED.
        server.get(live) { json(mapOf("status" to c.status, "provisionalEvidenceId" to c.provisionalEvidenceId, "durationSeconds" to c.durationSeconds)) }
        server.post("$live/commit") { json(mapOf("status" to "COMMITTED")) }
        activity.tap("RECONCILE / REFRESH STATUS")
        waitUntil { panel.submitButton.text == "📤 COMMIT EVIDENCE" }
        // With no hash, the preview's SHA field is empty before the ellipsis.
        assertTrue(panel.previewMetadataView.text.endsWith("SHA: ..."))
        activity.tap(MissionFulfillmentPresentation.consentCheckBoxText(null, "LIVE_STREAM_CAPTURE"))
        activity.tap("📤 COMMIT EVIDENCE")
        waitUntil { ShadowToast.showedToast("Live evidence committed successfully!") }
        // Without an evidenceId the button still reaches its supplied state.
        assertEquals("✅ Evidence Supplied", panel.submitButton.text.toString())
    }

    @Test fun durationRulesFromTheMissionTextAreShownEnforcedAndDiagnosed() {
        // The required range and target are quoted as the mission text gives them; the same string
        // is appended to the error shown below.
        val rule = "Required: 6.0–12.0s • Target: 8-10 sec"
        assertTrue(panel.requirementsView.text.contains(rule))
        recording()
        // Two seconds is under the 6.0 s minimum, so stopping yields ERROR with the recorded
        // length and the rule.
        idleFor(2_000)
        activity.tap("⏹️ STOP EVIDENCE CAPTURE")
        waitUntil { panel.liveCaptureState == LiveCaptureState.ERROR }
        val shown = panel.liveStatusView.text.toString()
        assertTrue(shown, shown.contains("Capture lasted 2.0 s; the Mission requires 6.0–12.0 s.\nRecorded: 2.0s\n$rule"))

        // A second capture on the same panel; left running, it stops by itself near 11 s, 12.0
        // minus one, and reaches the commit step with no tap.
        val session = recording()
        idleFor(11_500) // the auto-stop threshold is one second below the maximum
        waitUntil { panel.submitButton.text == "📤 COMMIT EVIDENCE" }
        // The stored duration must be within 0.2 s of 11.0.
        assertEquals(11.0, server.missions.captures[session]!!.durationSeconds, 0.2)

        // Diagnostics are opened after both captures, so they hold the earlier error and the later
        // finalization, and both lines carry gen=1.
        activity.tap("Mission diagnostics")
        val lines = panel.diagnosticsView.text.lines()
        assertTrue(lines.toString(), lines.any { it.contains("LIVE_CAPTURE_ERROR gen=1 Capture lasted 2.0 s") })
        assertTrue(lines.toString(), lines.any { it.contains("LIVE_CAPTURE_FINALIZED gen=1") })
    }
}
