package com.obrotix.thrallvision.app.mission

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.app.MissionCatalogueException
import com.obrotix.thrallvision.app.NativeAuthContract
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
    private lateinit var server: ThrallServer
    private val photoMission = "6f1d2c7e-3b8a-4e59-9d0c-2a7b5e1f4c01"
    private val videoMission = "9a4e8b21-7c3d-4f6a-8e2b-5d1c0f9a7b02"
    private val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
    private val mp4 = byteArrayOf(0, 0, 0, 16) + "ftypisom".toByteArray() + ByteArray(2048)

    @After fun stop() = server.stop()

    private fun admin(name: String, vararg fields: Pair<String, Any?>): JSONObject =
        OkHttpClient().newCall(Request.Builder().url("${server.baseUrl}/admin/$name")
            .post(JSONObject(fields.toMap()).toString().toRequestBody("application/json".toMediaType())).build())
            .execute().use { JSONObject(it.body!!.string()) }

    /** Signed in as the demo party (1001) with [missions] accepted, on the Mission Run screen. */
    private fun missionScreen(vararg missions: String): MainActivity {
        server = prepareHost()
        saveSession(server)
        missions.forEach { admin("accept-mission", "partyId" to 1001, "missionId" to it) }
        prefs().edit().putString("selected_device_name", "Rear Camera").commit()
        val activity = launch().get()
        waitUntil { activity.journeyController.welcomeScreenLayout.visibility == View.VISIBLE }
        activity.tap("Missions")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.missionStatusTextView.text.contains("mission") }
        return activity
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun AlertDialog.view(text: String) = window!!.decorView.findTexts(text).first()
    private fun AlertDialog.tap(text: String) { view(text).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    /** The camera app writes [bytes] to the file it was given and returns. */
    private fun MainActivity.camera(bytes: ByteArray) {
        val started = shadowOf(this).nextStartedActivityForResult
        pendingMissionCaptureFile!!.writeBytes(bytes)
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun acceptedMissionsAreListedAndRefusalsShowTheirMessage() {
        val activity = missionScreen(photoMission)
        assertEquals("1 accepted mission(s)", activity.missionStatusTextView.text.toString())
        assertEquals(1, activity.missionListLayout.findTexts("Harbour gate photo").size)
        assertEquals(photoMission, activity.activeAcceptedMissionId)
        assertEquals("Harbour gate photo", activity.missionFulfillmentController.titleView.text.toString())

        server.get("/api/v1/mission-fulfillment") { err(403, "Forbidden") }
        activity.tap("Refresh missions")
        waitUntil { activity.missionStatusTextView.text == NativeAuthContract.catalogueFailureMessage(MissionCatalogueException(403)) }
    }

    @Test fun photoEvidenceGoesUpWithThePayoutPreferenceAndShowsTheReceipt() {
        val activity = missionScreen(photoMission)
        activity.tap("Supply evidence")
        val dialog = dialog()
        val immediate = dialog.view("Request immediate payout") as CheckBox
        waitUntil { immediate.isEnabled }
        val path = "/api/v1/mission-fulfillment/$photoMission/tasks/701"
        assertEquals("ACCUMULATE", JSONObject(server.requests("$path/payout-preference").last { it.method == "POST" }.body).getString("preference"))
        immediate.performClick()
        waitUntil { immediate.isEnabled && server.missions.assignments[0].intent?.version == 2 }
        dialog.tap("📷 Take photo")
        activity.camera(jpeg)
        dialog.tap(MissionFulfillmentPresentation.consentCheckBoxText(null))
        dialog.tap("Submit evidence")
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Photograph supplied! Receipt:") == true }

        val upload = server.requests("$path/evidence").single()
        val intent = server.missions.assignments[0].intent!!
        assertEquals(intent.intentId, upload.headers["X-TV-Submission-Intent"])
        assertEquals("2", upload.headers["X-TV-Preference-Version"])
        assertEquals("IMMEDIATE", upload.headers["X-TV-Payout-Preference"])
        assertEquals("PHONE_CAMERA", upload.headers["X-Acquisition-Source"])
        assertEquals(intent.evidenceId, server.missions.assignments[0].evidence!!.evidenceId)
        assertTrue(dialog.window!!.decorView.findTexts("Request immediate payout").isNotEmpty())
        assertTrue((dialog.window!!.decorView as View).findAllText().any { it.contains("Receipt: ${intent.receiptId}") })
        assertFalse("no change after a receipt", immediate.isEnabled)
    }
}

private fun View.findAllText(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).findAllText() }
    else -> emptyList()
}
