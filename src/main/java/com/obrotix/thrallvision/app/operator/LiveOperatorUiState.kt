/*
 * Immutable snapshot that the presenter copies field by field; a fresh state has CHECKING capture
 * and connection and NOT_LIVE transmission.
 */
package com.obrotix.thrallvision.app.operator

data class LiveOperatorUiState(
    val capture: LiveOperatorCaptureState = LiveOperatorCaptureState.CHECKING,
    val connection: LiveOperatorConnectionState = LiveOperatorConnectionState.CHECKING,
    val transmission: LiveOperatorTransmissionState = LiveOperatorTransmissionState.NOT_LIVE,
    val deviceName: String? = null
)
