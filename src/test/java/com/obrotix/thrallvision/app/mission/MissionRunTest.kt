/*
 * Robolectric tests drive MainActivity end to end against the ThrallServer stub. Each test signs
 * in as party 1001, seeds accepted missions through admin endpoints, and opens the Missions
 * screen. Taps then exercise capture, consent, upload, payout preference and perception scope. The
 * fake camera writes bytes into the file the activity prepared and returns RESULT_OK, and the main
 * looper is idled after dialog taps and camera results so queued UI work runs before the next
 * check. Assertions read both the UI and the stub's recorded requests and mission state, and
 * endApp tears the server down after every test.
 */
package com.obrotix.thrallvision.app.mission

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.FileProvider
import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.app.MissionCatalogueException
import com.obrotix.thrallvision.app.NativeAuthContract
import com.obrotix.thrallvision.app.endApp
import com.obrotix.thrallvision.app.findTexts
import com.obrotix.thrallvision.app.launch
import com.obrotix.thrallvision.app.prefs
import com.obrotix.thrallvision.app.prepareHost
import com.obrotix.thrallvision.app.saveSession
import com.obrotix.thrallvision.app.tap
import com.obrotix.thrallvision.app.waitUntil
import com.obrotix.thrallvision.stubs.ThrallServer
import com.obrotix.thrallvision.stubs.err
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MissionRunTest {
    /**
     * Set in missionScreen, which every test calls first, and read by stop() after each test.
     */
    private lateinit var server: ThrallServer
    private val photoMission = "6f1d2c7e-3b8a-4e59-9d0c-2a7b5e1f4c01"
    private val videoMission = "9a4e8b21-7c3d-4f6a-8e2b-5d1c0f9a7b02"
    /**
     * A real 16×12 JPEG encoded in memory; the folder-sync test compares it byte for byte with
     * what the server stores.
     */
    private val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
    /**
     * Bytes that begin like an MP4 ftyp box, padded with 2048 zeros; the video test expects the
     * server to record the upload as video/mp4.
     */
    private val mp4 = byteArrayOf(0, 0, 0, 16) + "ftypisom".toByteArray() + ByteArray(2048)

    @After fun stop() = endApp(server)

    /**
     * Posts the given pairs as one JSON object to the stub's /admin/<name> route and parses the
     * reply. This is a blocking call on the test thread, so the seeded data exists before the app
     * is launched.
     */
    private fun admin(name: String, vararg fields: Pair<String, Any?>): JSONObject =
        OkHttpClient().newCall(Request.Builder().url("${server.baseUrl}/admin/$name")
            .post(JSONObject(fields.toMap()).toString().toRequestBody("application/json".toMediaType())).build())
            .execute().use { JSONObject(it.body!!.string()) }

    /** Signed in as the demo party (1001) with [missions] accepted (and an expired one if asked), on the Mission Run screen. */
    private fun missionScreen(vararg missions: String, expired: Boolean = false): MainActivity {
        server = prepareHost()
        saveSession(server)
        // On a phone each run is a new process; here FileProvider's static cache would keep the first test's data directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The extra mission has no missionId, so the server assigns one. Its end time is long
        // past, and it is seeded before the listed missions.
        if (expired) admin("accept-mission", "partyId" to 1001, "title" to "Closed pier video", "requiredEvidenceType" to "VIDEO",
            "endsAtUtc" to "2020-01-01T00:00:00Z")
        missions.forEach { admin("accept-mission", "partyId" to 1001, "missionId" to it) }
        // Stored before launch, so the activity starts with the rear camera chosen.
        prefs().edit().putString("selected_device_name", "Rear Camera").commit()
        val activity = launch().get()
        waitUntil { activity.journeyController.welcomeScreenLayout.visibility == View.VISIBLE }
        activity.tap("Missions")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.missionStatusTextView.text.contains("accepted mission") }
        // The panel saves a default preference first; the dialog then finds it rather than racing it.
        val panel = activity.missionFulfillmentController
        // The wait ends when the panel is hidden, when the preference is hidden, or when it has
        // loaded, so no default-preference save is still in flight when a test begins.
        waitUntil { panel.view.visibility == View.GONE || panel.payoutPreference.visibility == View.GONE || panel.payoutPreference.ready }
        return activity
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun AlertDialog.view(text: String) = window!!.decorView.findTexts(text).first()
    private fun AlertDialog.tap(text: String) { view(text).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    /** The camera app writes [bytes] to the file it was given and returns. */
    private fun MainActivity.camera(bytes: ByteArray) {
        // Takes the pending capture intent before writing, then writes the bytes into
        // pendingMissionCaptureFile and answers that same intent with RESULT_OK. Idling the looper
        // runs the result handling.
        val started = shadowOf(this).nextStartedActivityForResult
        pendingMissionCaptureFile!!.writeBytes(bytes)
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun acceptedMissionsAreListedAndRefusalsShowTheirMessage() {
        val activity = missionScreen(photoMission)
        // Only the photo mission was seeded, so it is listed once and becomes the active mission
        // in the panel.
        assertEquals("1 accepted mission(s)", activity.missionStatusTextView.text.toString())
        assertEquals(1, activity.missionListLayout.findTexts("Harbour gate photo").size)
        assertEquals(photoMission, activity.activeAcceptedMissionId)
        assertEquals("Harbour gate photo", activity.missionFulfillmentController.titleView.text.toString())

        // The catalogue route now answers 403, and the refresh must show the message mapped for
        // that code.
        server.get("/api/v1/mission-fulfillment") { err(403, "Forbidden") }
        activity.tap("Refresh missions")
        waitUntil { activity.missionStatusTextView.text == NativeAuthContract.catalogueFailureMessage(MissionCatalogueException(403)) }
    }

    @Test fun photoEvidenceGoesUpWithThePayoutPreferenceAndShowsTheReceipt() {
        val activity = missionScreen(photoMission)
        activity.tap("Supply evidence")
        val dialog = dialog()
        val immediate = dialog.view("Request immediate payout") as CheckBox
        // The checkbox enables only after the stored preference is read. By then the panel has
        // posted its default ACCUMULATE, which the next line checks.
        waitUntil { immediate.isEnabled }
        val path = "/api/v1/mission-fulfillment/$photoMission/tasks/701"
        assertEquals("ACCUMULATE", JSONObject(server.requests("$path/payout-preference").last { it.method == "POST" }.body).getString("preference"))
        immediate.performClick()
        // Version 2 on the server intent means the IMMEDIATE save was accepted; the box re-enables
        // when the save completes.
        waitUntil { immediate.isEnabled && server.missions.assignments[0].intent?.version == 2 }
        dialog.tap("📷 Take photo")
        activity.camera(jpeg)
        // Consent label for no mission context.
        dialog.tap(MissionFulfillmentPresentation.consentCheckBoxText(null))
        dialog.tap("Submit evidence")
        waitUntil { ShadowToast.showedToast("Photograph supplied! Receipt: ${server.missions.assignments[0].intent?.receiptId}") }

        // Exactly one upload, whose headers carry the intent id, the version and preference just
        // saved, and the phone camera as source.
        val upload = server.requests("$path/evidence").single()
        val intent = server.missions.assignments[0].intent!!
        assertEquals(intent.intentId, upload.headers["X-TV-Submission-Intent"])
        assertEquals("2", upload.headers["X-TV-Preference-Version"])
        assertEquals("IMMEDIATE", upload.headers["X-TV-Payout-Preference"])
        assertEquals("PHONE_CAMERA", upload.headers["X-Acquisition-Source"])
        assertEquals(intent.evidenceId, server.missions.assignments[0].evidence!!.evidenceId)
        assertTrue(dialog.window!!.decorView.findTexts("Request immediate payout").isNotEmpty())
        assertTrue((dialog.window!!.decorView as View).findAllText().any { it.contains("Receipt: ${intent.receiptId}") })
        // Once a receipt exists the payout choice is locked.
        assertFalse("no change after a receipt", immediate.isEnabled)
    }

    @Test fun failedUploadIsNotConfirmedAndALeftDraftIsReconciledOnTheNextLoad() {
        val activity = missionScreen(photoMission)
        val path = "/api/v1/mission-fulfillment/$photoMission/tasks/701"
        var refuse = false
        val route = "/api/v1/mission-fulfillment/{missionId}/tasks/{taskId}"
        // The preference route can be made to fail on demand, and every evidence upload for this
        // mission fails with 503.
        server.post("$route/payout-preference") { if (refuse) err(503, "Unavailable") else server.missions.savePreference(it) }
        server.post("$path/evidence") { err(503, "Unavailable") }
        activity.tap("Supply evidence")
        var dialog = dialog()
        waitUntil { (dialog.view("Request immediate payout") as CheckBox).isEnabled }
        // The IMMEDIATE save now fails, so the dialog marks the selection unconfirmed and the
        // server keeps ACCUMULATE.
        refuse = true
        dialog.view("Request immediate payout").performClick()
        waitUntil { dialog.window!!.decorView.findAllText().any { it.startsWith("Selection is not confirmed.") } }
        assertEquals("ACCUMULATE", server.missions.assignments[0].intent!!.preference)

        refuse = false
        dialog.dismiss()
        // Reopening the dialog reconciles the choice left behind: the save goes through, the box
        // shows checked, and the server moves to IMMEDIATE.
        activity.tap("Supply evidence")
        dialog = dialog()
        val immediate = dialog.view("Request immediate payout") as CheckBox
        waitUntil { immediate.isEnabled && immediate.isChecked }
        assertEquals("IMMEDIATE", server.missions.assignments[0].intent!!.preference)

        dialog.tap("📷 Take photo")
        activity.camera(jpeg)
        dialog.tap(MissionFulfillmentPresentation.consentCheckBoxText(null))
        // Baseline count of preference requests before submitting.
        val reads = server.requests("$path/payout-preference").size
        dialog.tap("Submit evidence")
        waitUntil { dialog.window!!.decorView.findAllText().any { it.startsWith("Submission not confirmed.") } }
        // The failed submit must cause at least three more preference reads: before the upload,
        // after it, and on the reload.
        waitUntil { server.requests("$path/payout-preference").size >= reads + 3 } // before, after the upload, and the reload
        // No evidence was stored because every upload returned 503.
        assertEquals(null, server.missions.assignments[0].evidence)
    }

    @Test fun videoEvidenceUploadsAndAFailedSubmissionOffersRetry() {
        val activity = missionScreen(videoMission)
        var refuse = true
        server.post("/api/v1/mission-fulfillment/{missionId}/tasks/{taskId}/evidence") {
            // A JSON 503 carrying a message, which the dialog is expected to show after Error:.
            if (refuse) com.obrotix.thrallvision.stubs.json(mapOf("message" to "Evidence store unavailable"), 503) else server.missions.submitEvidence(it)
        }
        activity.tap("Supply evidence")
        val dialog = dialog()
        // A video mission shows no payout checkbox.
        waitUntil { dialog.window!!.decorView.findTexts("Request immediate payout").isEmpty() }
        // A photo is taken first, so the first submit is sent while refuse is true and fails.
        dialog.tap("📷 Take photo")
        activity.camera(jpeg)
        dialog.tap(MissionFulfillmentPresentation.consentCheckBoxText(ActiveMissionContext("m", title = "video", objective = "")))
        dialog.tap("Submit evidence")
        waitUntil { dialog.window!!.decorView.findTexts("Retry submission").isNotEmpty() }
        assertTrue(dialog.window!!.decorView.findAllText().contains("Error: Evidence store unavailable"))

        refuse = false
        // The retry records a video over the photo capture. The server stores it as video/mp4, and
        // the dialog closes on success.
        dialog.tap("🎥 Record video")
        activity.camera(mp4)
        dialog.tap("Retry submission")
        waitUntil { ShadowToast.showedToast("Video supplied! Evidence: ${server.missions.assignments[0].evidence?.evidenceId}") }
        val evidence = server.missions.assignments[0].evidence!!
        assertEquals("video/mp4", evidence.contentType)
        assertFalse(dialog.isShowing)
    }

    @Test fun perceptionScopeSwitchTurnsOnAndOffAndAResolutionShows() {
        val activity = missionScreen(photoMission)
        // Toggling waits for the party's live link, and the resolve call below must report one
        // delivery.
        waitUntil { server.liveLinkHub.isConnected(1001) }
        activity.tap("Perception scope (TAGAWAREA)")
        waitUntil { server.missions.assignments[0].perceptionScope }
        assertEquals(1, admin("resolve-perception", "partyId" to 1001, "missionId" to photoMission, "rawValue" to "KX-204",
            "identifierType" to "LICENSE_PLATE", "physicalEntityName" to "Blue van").getInt("delivered"))
        waitUntil { activity.perceptionResultTextView.text.startsWith("LICENSE_PLATE KX-204 RESOLVED (Blue van)") }
        activity.tap("Perception scope (TAGAWAREA)")
        // Turning the scope off clears the server flag, and the switch re-enables when the request
        // ends.
        waitUntil { !server.missions.assignments[0].perceptionScope && activity.perceptionScopeSwitch.isEnabled }
        assertFalse(activity.perceptionScopeSwitch.isChecked)
    }

    @Test fun perceptionSwitchGoesBackWithoutAnOpenMissionOrSignIn() {
        // Only the expired mission is seeded, so at first there is no active mission.
        val activity = missionScreen(expired = true)
        val switch = activity.perceptionScopeSwitch
        activity.tap("Perception scope (TAGAWAREA)")
        waitUntil { ShadowToast.showedToast("No active mission available.") }
        assertFalse(switch.isChecked)
        // Selecting the expired mission makes the refusal name its EXPIRED state, and the switch
        // stays off.
        activity.tap("Fulfil in panel")
        activity.tap("Perception scope (TAGAWAREA)")
        waitUntil { ShadowToast.showedToast("Perception scope not changed: Mission is EXPIRED.") }
        assertFalse(switch.isChecked)
        activity.secureSessionStore.clearSession()
        activity.tap("Perception scope (TAGAWAREA)")
        // The sign-in check runs at once, so the toast is read without waiting.
        assertEquals("Please log in first.", ShadowToast.getTextOfLatestToast())
        assertFalse(switch.isChecked)
    }

    @Test fun panelSubmissionIsGuardedThenUploadsTheCapture() {
        val activity = missionScreen(videoMission, expired = true)
        val panel = activity.missionFulfillmentController
        assertEquals("Market square video", panel.titleView.text.toString())
        // Panel guard reasons show in parentheses at the end of the status text: first the missing
        // file, then the missing consent.
        activity.tap("Submit Evidence")
        waitUntil { panel.submissionStatusView.text.endsWith("(NO_CAPTURED_EVIDENCE_FILE)") }
        activity.tap("🎥 RECORD MISSION VIDEO")
        activity.camera(mp4)
        activity.tap("Submit Evidence")
        waitUntil { panel.submissionStatusView.text.endsWith("(CONSENT_NOT_GIVEN)") }
        activity.tap(panel.consentCheck.text.toString())
        activity.tap("Submit Evidence")
        waitUntil { ShadowToast.showedToast("Evidence supplied successfully!") }
        // The panel upload puts clientCaptureAt in the query string of the task 702 evidence path.
        val upload = server.requests.last { it.path.startsWith("/api/v1/mission-fulfillment/$videoMission/tasks/702/evidence?clientCaptureAt=") }
        assertEquals("PHONE_CAMERA", upload.headers["X-Acquisition-Source"])
        assertEquals("✅ Evidence Supplied", panel.submitButton.text.toString())
        assertFalse(panel.submitButton.isEnabled)

        activity.tap("Fulfil in panel") // the expired mission
        activity.tap("🎥 RECORD MISSION VIDEO")
        activity.camera(mp4)
        activity.tap(panel.consentCheck.text.toString())
        activity.tap("Submit Evidence")
        // Even with a capture and consent, the expired mission fails the state check.
        waitUntil { panel.submissionStatusView.text.contains("(ASSIGNMENT_STATE_PROHIBITS_SUBMISSION: state=EXPIRED") }
    }

    @Test fun panelPhotoGoesUpWithThePayoutPreference() {
        val activity = missionScreen(photoMission)
        val panel = activity.missionFulfillmentController
        waitUntil { panel.payoutPreference.ready }
        activity.tap("📷 TAKE MISSION PHOTO")
        activity.camera(jpeg)
        activity.tap(panel.consentCheck.text.toString())
        activity.tap("Submit Evidence")
        // With the default ACCUMULATE preference kept, the toast reports that no payout was sent.
        waitUntil { ShadowToast.showedToast("Evidence submitted successfully. No payout sent.") }
        val intent = server.missions.assignments[0].intent!!
        // The panel path also sends the intent id, and the receipt then shows in the preference
        // view.
        assertEquals(intent.intentId, server.requests.last { it.path.contains("/evidence") }.headers["X-TV-Submission-Intent"])
        assertTrue(panel.payoutPreference.findAllText().any { it.contains("Receipt: ${intent.receiptId}") })
        assertTrue(panel.submissionStatusView.text.startsWith("✅ Evidence supplied. Evidence: ${intent.evidenceId}"))
    }

    @Test fun aRepeatedMissionCheckShowsTheLoadedPreferenceAgain() {
        val preference = missionScreen(photoMission).missionFulfillmentController.payoutPreference
        val immediate = preference.getChildAt(0) as CheckBox
        // Rebinding the same mission disables the box until the preference is read again, and no
        // Checking text is left behind.
        preference.bindMissionId(photoMission)
        assertFalse(immediate.isEnabled)
        waitUntil { immediate.isEnabled }
        assertFalse(preference.findAllText().any { it.startsWith("Checking") })
    }

    @Test fun aCaptureIsCopiedToTheUsersServerFolder() {
        val activity = missionScreen(photoMission)
        // Taking a photo also copies it to party 1001's media folder on the server. The single
        // stored file must equal the JPEG exactly.
        activity.tap("📷 TAKE MISSION PHOTO")
        activity.camera(jpeg)
        waitUntil { ShadowToast.showedToast("Photo synced to server folder!") }
        org.junit.Assert.assertArrayEquals(jpeg, server.missions.media[1001]!!.values.single())
    }
}

/**
 * Depth-first collection of the text of every TextView under a view. Buttons and checkboxes are
 * TextViews, so their labels are included, and other leaves add nothing.
 */
private fun View.findAllText(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).findAllText() }
    else -> emptyList()
}
