/*
 * Drives remote-control key input end to end and at unit level. The first test starts the operator
 * rig and stub server, stores two server-side macros and a per-key profile, then feeds key presses
 * through the accessibility service's onKeyEvent, called by reflection. It checks the status text,
 * the role, the server requests, a log line, the last started service and the exact sequence of
 * phrases spoken by the shadowed text-to-speech. The second test calls ThrallInputController
 * directly with hand-built KeyEvents and records every listener callback, showing which presses
 * map to events and which produce nothing.
 */
package com.obrotix.thrallvision.app.input

import android.accessibilityservice.AccessibilityService
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import com.obrotix.thrallvision.app.launch
import com.obrotix.thrallvision.app.operator.OperatorForegroundService
import com.obrotix.thrallvision.app.operator.OperatorRig
import com.obrotix.thrallvision.app.saveSession
import com.obrotix.thrallvision.app.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ThrallBatonTest : OperatorRig() {

    @Test fun remoteKeysBecomeEventsSpeechAndCommandsAndDigitsRunTheServersMacro() {
        host()
        saveSession(server)
        // Macro "42" holds an in-app command and macro "7" a URL on the stub server; the digits
        // pressed later select them, and a request reaching /hooks/lights-on shows the URL macro
        // was run.
        server.baton.setMacro("42", "navigate_to_role:Watcher")
        server.baton.setMacro("7", "${server.baseUrl}/hooks/lights-on")
        val activity = launch().get()
        activity.thrallBatonSwitch.isChecked = true
        // The profile is JSON whose keyCode is the numeric value of KEYCODE_F1, binding F1 to
        // OPERATOR_TRIGGER; the click on the last sibling view of the status text comes after both
        // settings.
        activity.batonProfileEditText.setText("""[{"keyCode":${KeyEvent.KEYCODE_F1},"semanticEvent":"OPERATOR_TRIGGER"}]""")
        (activity.operatorStatusTextView.parent as android.view.ViewGroup).let { it.getChildAt(it.childCount - 1).performClick() }

        val baton = Robolectric.buildService(ThrallAccessibilityService::class.java).create().get()
        // onServiceConnected and onKeyEvent are protected on AccessibilityService, so they are
        // reached by reflection with isAccessible set; the TextToSpeech instance is only fetched
        // after connecting.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(baton)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Init is completed by hand with SUCCESS before any key is pressed, so every phrase
        // asserted at the end is spoken after it.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        val onKey = AccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java).apply { isAccessible = true }
        // Each code yields true only if onKeyEvent consumed both its ACTION_DOWN and its
        // ACTION_UP; all stops at the first false, so an unconsumed down is never followed by its
        // up.
        fun press(vararg codes: Int) = codes.map { code -> listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).all { onKey.invoke(baton, KeyEvent(it, code)) as Boolean } }

        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        waitUntil { activity.thrallBatonStatusTextView.text == "ThrallBATON: SNAP_IMAGE" }
        assertEquals(listOf(true, true, true), press(KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER))
        waitUntil { activity.roleTextView.text == "Role: Watch'er" }
        // The digits 4 and 2 typed before ENTER arrive as commandSequence=42, with partyId 1001
        // and serialNumber=unknown; single() also fails if more than one such request was made.
        assertEquals("/api/ThrallBaton/GetKP7Command?partyId=1001&serialNumber=unknown&commandSequence=42",
            server.requests("/api/ThrallBaton/GetKP7Command").single().path)
        press(KeyEvent.KEYCODE_NUMPAD_7, KeyEvent.KEYCODE_NUMPAD_ENTER)
        waitUntil { server.requests("/hooks/lights-on").size == 1 }

        // MEDIA_RECORD opens eCommand entry; each ENTER after digits closes one number, 3 and then
        // 12, and the last ENTER with no digits ends the list, giving upload_evidence_image:3,12.
        press(KeyEvent.KEYCODE_MEDIA_RECORD, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2,
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ENTER)
        waitUntil { "[OPERATOR-CMD] upload_evidence_image:3,12" in activity.logTextView.text }
        press(KeyEvent.KEYCODE_F1)
        assertEquals(OperatorForegroundService.ACTION_TRIGGER_WAKE, shadowOf(app).allStartedServices.last().action)
        // Speech follows the presses in order: one phrase for the snap, one per executed macro,
        // the eCommand prompt, one per number and the closing sentence; F1 adds no phrase.
        assertEquals(listOf("Snap Image", "Executing macro 42", "Executing macro 7", "add eCommands (macros)", "eCommand 3",
            "eCommand 12", "your commands are being sent and executed by your ThrallVISION agent."), shadowOf(tts).spokenTextList)
    }

    @Test fun profilesMatchTheirScanCodeAndKeyUpsRepeatsAndUnknownEventsFallBack() {
        val events = mutableListOf<String>()
        val controller = ThrallInputController()
        controller.addListener(object : ThrallInputListener {
            override fun onInputEvent(event: ThrallInputEvent, payload: String?) { events += listOfNotNull(event.name, payload).joinToString(":") }
        })
        // The first profile needs scan code 77 as well as DPAD_UP and names its event in lower
        // case; the second names an event that does not exist.
        controller.setDynamicProfiles(listOf(ThrallBatonProfile(KeyEvent.KEYCODE_DPAD_UP, 77, "snap_image", null),
            ThrallBatonProfile(KeyEvent.KEYCODE_DPAD_DOWN, null, "NOT_AN_EVENT", null)))
        // KeyEvent's long constructor takes downTime, eventTime, action, code, repeat, metaState,
        // deviceId and scanCode, so only the action, code, repeat and scan vary here.
        fun key(code: Int, scan: Int = 0, action: Int = KeyEvent.ACTION_DOWN, repeat: Int = 0) =
            controller.handleKeyEvent(KeyEvent(0, 0, action, code, repeat, 0, 0, scan))
        key(KeyEvent.KEYCODE_DPAD_UP, scan = 77); key(KeyEvent.KEYCODE_DPAD_UP); key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_DOWN, action = KeyEvent.ACTION_UP); key(KeyEvent.KEYCODE_DPAD_CENTER, repeat = 1)
        key(KeyEvent.KEYCODE_ENTER); key(KeyEvent.KEYCODE_1); key(KeyEvent.KEYCODE_NUMPAD_0); key(KeyEvent.KEYCODE_ENTER)
        // Read in call order, nine calls give five events: the scan-77 press matches despite the
        // lower case, the DPAD_UP press without scan 77 and the unknown-event DPAD_DOWN fall back
        // to OPERATOR_TRIGGER and MARK_EVENT, the key-up and the repeat yield nothing, the first
        // ENTER with no digits gives MACRO_SUBMIT, and 1, numpad 0 and ENTER give 10 as the
        // payload.
        assertEquals(listOf("SNAP_IMAGE", "OPERATOR_TRIGGER", "MARK_EVENT", "MACRO_SUBMIT", "MACRO_SEQUENCE_COMPLETE:10"), events)
    }
}
