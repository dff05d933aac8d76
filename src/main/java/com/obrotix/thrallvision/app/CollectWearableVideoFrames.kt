/*
 * Suspends while passing each video frame to a VideoFrameCollector.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.camera.Stream

internal suspend fun MainActivity.collectWearableVideoFrames(stream: Stream) {
    stream.videoStream.collect(VideoFrameCollector(this))
}
