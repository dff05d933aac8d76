/*
 * Maps an ActiveMissionContext and an acquisition-source string to the user-facing text of the
 * mission capture screen. Each function branches on isVideoMission, which treats a null context as
 * a photo mission. The source-dependent functions resolve the source in order: the explicit
 * argument, then the context's acquisitionSource, then a default. The button texts default to
 * LIVE_STREAM_CAPTURE, while the consent text defaults to PHONE_CAMERA. Unrecognised source
 * strings fall into each when's else branch instead of failing.
 */
package com.obrotix.thrallvision.app.mission

object MissionFulfillmentPresentation {
    
    /**
     * Any value not listed, including null, is labelled as the phone camera.
     */
    fun formatAcquisitionSourceLabel(acquisitionSource: String?): String {
        return when (acquisitionSource) {
            "WEARABLE_IMPORT" -> "Wearable Import (Oakley Meta)"
            "LIVE_STREAM_CAPTURE" -> "Live Stream Capture (Wearable)"
            "DEVICE_IMPORT" -> "Phone / Device Import"
            else -> "Phone Camera"
        }
    }

    fun isVideoMission(context: ActiveMissionContext?): Boolean {
        if (context == null) return false
        return context.isVideo()
    }

    fun requiredEvidenceLabel(context: ActiveMissionContext?): String {
        return if (isVideoMission(context)) {
            "🎥 VIDEO"
        } else {
            "📷 STILL PHOTOGRAPH (PHOTO)"
        }
    }

    fun taskRequirementsText(context: ActiveMissionContext?): String {
        val label = requiredEvidenceLabel(context)
        // A blank or missing title is replaced by a generic one chosen by mission type; for
        // example, a null context gives "Physical Observation".
        val taskTitle = context?.taskTitle?.takeIf { it.isNotBlank() } ?: if (isVideoMission(context)) "Video Observation" else "Physical Observation"
        return "$label\nTask: $taskTitle"
    }

    fun primaryCaptureButtonText(
        context: ActiveMissionContext?, 
        acquisitionSource: String? = null, 
        isRecording: Boolean = false
    ): String {
        return if (isVideoMission(context)) {
            // For a video mission with no source anywhere, this resolves to LIVE_STREAM_CAPTURE,
            // so the button toggles between start and stop on isRecording. isRecording is ignored
            // for every other source.
            val source = acquisitionSource ?: context?.acquisitionSource ?: "LIVE_STREAM_CAPTURE"
            when (source) {
                "LIVE_STREAM_CAPTURE" -> if (isRecording) "⏹️ STOP EVIDENCE CAPTURE" else "🔴 START EVIDENCE CAPTURE"
                "WEARABLE_IMPORT" -> "🕶️ IMPORT WEARABLE VIDEO"
                "DEVICE_IMPORT" -> "📁 IMPORT PHONE / DEVICE VIDEO"
                else -> "🎥 RECORD MISSION VIDEO"
            }
        } else {
            "📷 TAKE MISSION PHOTO"
        }
    }

    fun secondaryCaptureButtonText(context: ActiveMissionContext?, acquisitionSource: String? = null): String {
        return if (isVideoMission(context)) {
            // The three named sources point the secondary button to the phone camera, and any
            // other source string points it to the live wearable.
            val source = acquisitionSource ?: context?.acquisitionSource ?: "LIVE_STREAM_CAPTURE"
            when (source) {
                "LIVE_STREAM_CAPTURE", "WEARABLE_IMPORT", "DEVICE_IMPORT" -> "📹 Phone Camera"
                else -> "🕶️ Live Wearable"
            }
        } else {
            "🎥 Record Video"
        }
    }

    fun consentCheckBoxText(context: ActiveMissionContext?, acquisitionSource: String? = null): String {
        // The fallback here is PHONE_CAMERA, not LIVE_STREAM_CAPTURE. So a video mission with no
        // source gets the generic video consent sentence, while primaryCaptureButtonText for the
        // same context shows the live-stream start button.
        val source = acquisitionSource ?: context?.acquisitionSource ?: "PHONE_CAMERA"
        return when (source) {
            "LIVE_STREAM_CAPTURE" -> " I confirm this live wearable video was captured for this Mission, and I choose to commit it as authoritative Mission evidence."
            "WEARABLE_IMPORT" -> " I confirm this wearable video was newly recorded for this Mission after I accepted it, and I choose to share it as Mission evidence with the commissioner."
            "DEVICE_IMPORT" -> " I confirm this video was newly recorded for this Mission after I accepted it, and I choose to share it as Mission evidence with the commissioner."
            else -> {
                if (isVideoMission(context)) {
                    " I choose to share this video recording as Mission evidence with the commissioner."
                } else {
                    " I choose to share this photograph as Mission evidence with the commissioner."
                }
            }
        }
    }
}
