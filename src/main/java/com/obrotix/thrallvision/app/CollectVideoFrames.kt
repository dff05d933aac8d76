/*
 * Hands every frame from the stream's video flow to logFrame, suspending until that flow ends or
 * is cancelled.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.camera.Stream
import com.meta.wearable.dat.camera.types.VideoFrame

suspend fun collectVideoFrames(activity: MainActivity, stream: Stream) {
    stream.videoStream.collect { frame: VideoFrame ->
        activity.logFrame(frame)
    }
}
