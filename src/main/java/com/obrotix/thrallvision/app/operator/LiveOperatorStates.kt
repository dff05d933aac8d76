package com.obrotix.thrallvision.app.operator

enum class LiveOperatorCaptureState { CHECKING, READY, UNAVAILABLE }

enum class LiveOperatorConnectionState { CHECKING, READY, UNAVAILABLE }

enum class LiveOperatorTransmissionState { NOT_LIVE, STARTING, LIVE, FAILED }

/**
 * A change of [LiveOperatorUiState] that is worth telling the user about.
 */
enum class LiveOperatorTransition {
    WENT_LIVE, THRALLCAST_ENDED, TRANSMISSION_FAILED, THRALLCAST_STARTING,
    OPERATOR_CONNECTED, OPERATOR_DISCONNECTED, CAPTURE_READY, READY_TO_SHARE
}
