// Stand-in for Meta's Wearables Device Access Toolkit (mwdat 1.0.0): the camera stream's
// configuration, frame, state and error types.
package com.meta.wearable.dat.camera.types

import com.meta.wearable.dat.core.types.DatError
import java.nio.ByteBuffer

interface AudioCodec

data class StreamConfiguration(
    val audioCodec: AudioCodec? = null,
    val videoQuality: VideoQuality = VideoQuality.MEDIUM,
    val frameRate: Int = 24,
    val compressVideo: Boolean = false
)

/** Portrait frame sizes of the glasses' camera. */
enum class VideoQuality(internal val width: Int, internal val height: Int) {
    HIGH(720, 1280),
    MEDIUM(504, 896),
    LOW(360, 640)
}

/** An uncompressed I420 frame (compressVideo is not simulated): the Y plane, then U and V at quarter size. */
data class VideoFrame(val buffer: ByteBuffer, val width: Int, val height: Int, val presentationTimeUs: Long)

enum class StreamState { STARTING, STREAMING, STOPPED, CLOSED }

enum class StreamError(override val description: String) : DatError {
    STREAM_ERROR("The stream is closed"),
    CRITICAL_STREAM_ERROR("The stream failed"),
    PERMISSIONS_DENIED("Camera permission is not granted"),
    THERMAL_HOT("The glasses are too hot to stream")
}
