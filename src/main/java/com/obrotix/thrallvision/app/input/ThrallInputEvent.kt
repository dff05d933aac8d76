package com.obrotix.thrallvision.app.input

/**
 * Semantic events of the ThrallBATON remote. A dynamic profile names one of these in its
 * semanticEvent.
 */
enum class ThrallInputEvent {
    SNAP_IMAGE, OPERATOR_TRIGGER, MARK_EVENT, CAPTURE_EVIDENCE, START_VIDEO, STOP_VIDEO,
    MACRO_PREFIX, MACRO_SUBMIT, MISSION_PREVIOUS, MISSION_NEXT,
    DPAD_LEFT_MOCK, DPAD_RIGHT_MOCK, MEDIA_REWIND_MOCK, MEDIA_FAST_FORWARD_MOCK,
    VOLUME_UP_MOCK, VOLUME_DOWN_MOCK, VOLUME_MUTE_MOCK, BACK_BUTTON_MOCK,
    ACKNOWLEDGE, MACRO_SEQUENCE_COMPLETE
}

interface ThrallInputListener {
    fun onInputEvent(event: ThrallInputEvent, payload: String?)
}
