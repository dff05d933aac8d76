package com.obrotix.thrallvision.app.input

import android.view.KeyEvent

/**
 * Turns the remote's key presses into [ThrallInputEvent]s. A dynamic profile (keyCode, and scanCode
 * when it names one) wins over the default map below. Digit keys are gathered and ENTER (or the
 * numpad's) sends them as one MACRO_SEQUENCE_COMPLETE with the digits as payload; ENTER with no
 * digits is MACRO_SUBMIT. Only the first key-down of a press counts.
 */
class ThrallInputController {
    private val listeners = mutableListOf<ThrallInputListener>()
    @Volatile private var dynamicProfiles: List<ThrallBatonProfile> = emptyList()
    private val digits = StringBuilder()

    private val defaultMap = mapOf(
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to ThrallInputEvent.SNAP_IMAGE,
        KeyEvent.KEYCODE_DPAD_UP to ThrallInputEvent.OPERATOR_TRIGGER,
        KeyEvent.KEYCODE_DPAD_DOWN to ThrallInputEvent.MARK_EVENT,
        KeyEvent.KEYCODE_MEDIA_RECORD to ThrallInputEvent.CAPTURE_EVIDENCE,
        KeyEvent.KEYCODE_MEDIA_PLAY to ThrallInputEvent.START_VIDEO,
        KeyEvent.KEYCODE_MEDIA_STOP to ThrallInputEvent.STOP_VIDEO,
        KeyEvent.KEYCODE_STAR to ThrallInputEvent.MACRO_PREFIX,
        KeyEvent.KEYCODE_NUMPAD_MULTIPLY to ThrallInputEvent.MACRO_PREFIX,
        KeyEvent.KEYCODE_MEDIA_PREVIOUS to ThrallInputEvent.MISSION_PREVIOUS,
        KeyEvent.KEYCODE_MEDIA_NEXT to ThrallInputEvent.MISSION_NEXT,
        KeyEvent.KEYCODE_DPAD_LEFT to ThrallInputEvent.DPAD_LEFT_MOCK,
        KeyEvent.KEYCODE_DPAD_RIGHT to ThrallInputEvent.DPAD_RIGHT_MOCK,
        KeyEvent.KEYCODE_MEDIA_REWIND to ThrallInputEvent.MEDIA_REWIND_MOCK,
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD to ThrallInputEvent.MEDIA_FAST_FORWARD_MOCK,
        KeyEvent.KEYCODE_VOLUME_UP to ThrallInputEvent.VOLUME_UP_MOCK,
        KeyEvent.KEYCODE_VOLUME_DOWN to ThrallInputEvent.VOLUME_DOWN_MOCK,
        KeyEvent.KEYCODE_VOLUME_MUTE to ThrallInputEvent.VOLUME_MUTE_MOCK,
        KeyEvent.KEYCODE_BACK to ThrallInputEvent.BACK_BUTTON_MOCK,
        KeyEvent.KEYCODE_DPAD_CENTER to ThrallInputEvent.ACKNOWLEDGE
    )

    fun addListener(listener: ThrallInputListener) {
        listeners.add(listener)
    }

    fun setDynamicProfiles(profiles: List<ThrallBatonProfile>) {
        dynamicProfiles = profiles
    }

    /** Returns true when the key meant something (an event, a digit or the ENTER of a sequence). */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount > 0) return false
        val code = event.keyCode
        val profile = dynamicProfiles.firstOrNull { it.keyCode == code && (it.scanCode == null || it.scanCode == event.scanCode) }
        val mapped = profile?.let { p -> ThrallInputEvent.values().firstOrNull { it.name.equals(p.semanticEvent, ignoreCase = true) } }
        if (mapped != null) return emit(mapped, null)
        val digit = when (code) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> code - KeyEvent.KEYCODE_0
            in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> code - KeyEvent.KEYCODE_NUMPAD_0
            else -> null
        }
        if (digit != null) {
            digits.append(digit)
            return true
        }
        if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (digits.isEmpty()) return emit(ThrallInputEvent.MACRO_SUBMIT, null)
            val sequence = digits.toString()
            digits.setLength(0)
            return emit(ThrallInputEvent.MACRO_SEQUENCE_COMPLETE, sequence)
        }
        return defaultMap[code]?.let { emit(it, null) } ?: false
    }

    private fun emit(event: ThrallInputEvent, payload: String?): Boolean {
        listeners.forEach { it.onInputEvent(event, payload) }
        return true
    }
}
