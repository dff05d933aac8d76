/*
 * Forwards every frame from the wearable camera stream to the activity's frame logger for as long
 * as the stream emits.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.camera.Stream

class VideoFrameStreamCollector(
    private val stream: Stream,
    private val activity: MainActivity
) {
    suspend fun collect() {
        stream.videoStream.collect { nextFrame ->
            activity.logFrame(nextFrame)
        }
    }
}
