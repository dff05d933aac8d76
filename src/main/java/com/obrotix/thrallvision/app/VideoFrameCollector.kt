/*
 * For each frame, takes a new capture id, records the frame in the stage-one cadence tracker and
 * the callback count, then logs it with that id.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.camera.types.VideoFrame
import kotlinx.coroutines.flow.FlowCollector

internal class VideoFrameCollector(
    private val activity: MainActivity
) : FlowCollector<VideoFrame> {
    override suspend fun emit(value: VideoFrame) {
        val captureFrameId = activity.nextCaptureFrameId.incrementAndGet()
        activity.cadenceTracker.stage1DatCallback.recordFrame()
        activity.datCallbackFrames += 1
        activity.logFrame(value, captureFrameId)
    }
}
