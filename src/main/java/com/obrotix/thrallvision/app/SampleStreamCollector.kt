/*
 * Consumes the wearable camera's video stream and sends each frame to sample logging or to normal
 * frame logging, depending on the activity's sample-mode flag.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.camera.Stream

class SampleStreamCollector(
    private val stream: Stream,
    private val activity: MainActivity
) {
    suspend fun collect() {
        stream.videoStream.collect { videoFrame ->
            if (activity.isSampleModeActive) {
                activity.sampleFramesCaptured++
                activity.logSampleFrame(videoFrame, activity.sampleFramesCaptured)
                // The counter is bumped before logging, so frames are numbered from 1; the third
                // frame ends sample mode and triggers full cleanup.
                if (activity.sampleFramesCaptured >= 3) {
                    activity.isSampleModeActive = false
                    activity.log("[NATIVE-PROOF] Sample mode captured 3 frames. Stopping sample stream.")
                    activity.cleanupFull("sample capture complete")
                }
            } else {
                activity.logFrame(videoFrame)
            }
        }
    }
}
