package com.obrotix.thrallvision.app.operator

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.speech.SpeechRecognizer
import com.obrotix.thrallvision.app.launch
import com.obrotix.thrallvision.app.saveSession
import com.obrotix.thrallvision.app.waitUntil
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class OperatorServiceTest : OperatorRig() {

    @Test fun armGoesForegroundAndListensDisarmFromTheNotificationStops() {
        // RECORD_AUDIO is withheld, so the first attempt to arm must end in ERROR.
        host(grantPermissions = false)
        saveSession(server)
        val service = operatorService()
        val activity = launch().get()
        activity.operatorArmSwitch.isChecked = true
        deliverStarts(service)
        waitUntil { activity.operatorStateTextView.text == "Hands-free Operator: ERROR" }
        // A failed arm turns the switch back off and posts no foreground notification.
        assertFalse(activity.operatorArmSwitch.isChecked)
        assertNull(shadowOf(service.get()).lastForegroundNotification)

        // Grants the permission and arms again on the same service, which shows it can leave
        // ERROR.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.operatorArmSwitch.isChecked = true
        deliverStarts(service)
        waitUntil { activity.operatorStateTextView.text == "Hands-free Operator: ARMED" }
        val notification = shadowOf(service.get()).lastForegroundNotification!!
        assertEquals(OperatorNotificationFactory.CHANNEL_ID, notification.channelId)
        // Being armed means a speech recognizer was started for wake listening.
        assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).lastRecognizerIntent)

        val disarm = notification.actions.first { it.title == "Disarm" }.actionIntent
        // The Disarm action's saved intent is delivered as start id 200, outside the 100-and-up
        // ids deliverStarts() uses.
        service.withIntent(shadowOf(disarm).savedIntent).startCommand(0, 200)
        waitUntil { activity.operatorStateTextView.text == "Hands-free Operator: OFF" }
        assertFalse(activity.operatorArmSwitch.isChecked)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test fun wakePhraseOpensAVoiceCallAndEndCallReturnsToArmed() {
        host()
        saveSession(server)
        val service = operatorService()
        val activity = launch().get()
        activity.operatorArmSwitch.isChecked = true
        deliverStarts(service)
        waitUntil { activity.operatorStateTextView.text == "Hands-free Operator: ARMED" }

        val played = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hey Operator")) })
        waitUntil { activity.operatorStateTextView.text == "Hands-free Operator: ACTIVE" }
        val call = voice.lastCall!!
        assertEquals(true, call.headers["Authorization"]?.startsWith("Bearer "))

        // Waits for 600 * 48 = 28,800 bytes of played audio before the user speaks; the wait below
        // doubles that to 57,600 bytes, so playback must go on after the speech.
        waitUntil { played.get() >= 600 * 48 }
        // The rig's microphone plays its tone for the next 600 ms, then falls silent.
        micLoudUntil = System.currentTimeMillis() + 600
        waitUntil { call.received.any { it.getAsJsonObject("realtimeInput")?.has("audioStreamEnd") == true } }
        // At the rig's 32 bytes a millisecond, 600 ms of tone is 19,200 bytes, and all of it must
        // reach the server.
        assertTrue(call.heardAudioBytes >= 600 * 32)
        waitUntil { played.get() >= 1200 * 48 }

        // toolCall returns the call id that toolResponses is keyed by.
        val endId = call.toolCall("end_call")
        waitUntil { activity.operatorStateTextView.text == "Hands-free Operator: ARMED" && call.closed }
        assertEquals(true, call.toolResponses[endId]?.get("success")?.asBoolean)
        assertEquals(OperatorState.ARMED, service.get().coordinator.currentState)
    }

    @Test fun toolCallsBecomeAppCommandsAndAreAnswered() {
        host()
        saveSession(server)
        // The pending offer must appear below as the call's mission header and then move to the
        // accepted mission once accept_pending_mission runs.
        prefs.edit().putString("pending_mission_offer_id", "offer-7").commit()
        val service = operatorService()
        val activity = launch().get()
        activity.operatorArmSwitch.isChecked = true
        deliverStarts(service)
        // ACTION_TRIGGER_WAKE opens a call without any recognized speech.
        service.withIntent(Intent(app, OperatorForegroundService::class.java).setAction(OperatorForegroundService.ACTION_TRIGGER_WAKE)).startCommand(0, 300)
        waitUntil { activity.operatorStateTextView.text == "Hands-free Operator: ACTIVE" }
        val call = voice.lastCall!!
        assertEquals("offer-7", call.headers["X-ThrallVISION-Mission-Id"])

        // The calls are a valid role, a missing role_name, an unknown tool, the accept and the
        // stream start, so the expected successes are true, false, false, true, true.
        val answers = listOf(call.toolCall("navigate_to_role", mapOf("role_name" to "Watch'er")), call.toolCall("navigate_to_role"),
            call.toolCall("fly_to_the_moon"), call.toolCall("accept_pending_mission"), call.toolCall("start_pov_stream"))
        waitUntil { answers.all { it in call.toolResponses } }
        assertEquals(listOf(true, false, false, true, true), answers.map { call.toolResponses[it]!!.get("success").asBoolean })
        waitUntil { activity.roleTextView.text == "Role: Watch'er" }
        assertEquals("offer-7", prefs.getString("active_accepted_mission_id", null))
        assertNull(prefs.getString("pending_mission_offer_id", null))
        waitUntil { activity.isSignalRStreaming }
    }
}
