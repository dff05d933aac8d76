package com.obrotix.thrallvision.app.mission

import android.view.View

/**
 * Points the WebRTC transport at the live capture session and starts it if needed.
 */
internal fun MissionFulfillmentController.startLiveCaptureTransport(signalingUrl: String?, streamSessionId: String?) {
    activity.webrtcController.updateSignalingUrl(signalingUrl!!)
    activity.webrtcController.updateSessionCode(streamSessionId!!)
    
    // The viewfinder container is only attached once its view has been set up
    val container = try {
        viewfinderSurfaceContainer
    } catch (e: UninitializedPropertyAccessException) {
        null
    }
    if (container != null) {
        activity.attachLocalVideoRenderer(container)
        viewfinderPlaceholderView.visibility = View.GONE
    }

    // An already running transport only gets the new URL and session code set above and is not
    // restarted; the front camera is used only for PHONE_FRONT.
    if (!activity.webrtcController.isRunning()) {
        // Start the authenticated transport if it is not running yet
        activity.startAuthenticatedWebRtcTransport(
            asWearable = selectedSourceKind == "LIVE_STREAM_CAPTURE",
            hasVideo = true,
            useFrontCamera = selectedSourceKind == "PHONE_FRONT"
        )
    }
}
