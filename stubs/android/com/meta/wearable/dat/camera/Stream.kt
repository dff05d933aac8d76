// Stand-in for Meta's Wearables Device Access Toolkit (mwdat 1.0.0): the camera capability of a
// session. While started, its stream emits generated I420 frames (a moving diagonal pattern of
// the configured size) at the configured frame rate, scheduled through DispatcherThreadPool.
package com.meta.wearable.dat.camera

import com.facebook.wearable.platform.executors.DispatcherThreadPool
import com.meta.wearable.dat.camera.types.StreamConfiguration
import com.meta.wearable.dat.camera.types.StreamError
import com.meta.wearable.dat.camera.types.StreamState
import com.meta.wearable.dat.camera.types.VideoFrame
import com.meta.wearable.dat.core.WearablesSimulator
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.DeviceSessionError
import com.meta.wearable.dat.core.types.PermissionStatus
import java.io.Closeable
import java.nio.ByteBuffer
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

private val framePool = DispatcherThreadPool(Dispatchers.Default)

class Camera internal constructor(val stream: Stream)

/** Replaces any camera already on the session; the session must be STARTED. */
fun DeviceSession.addCamera(
    streamConfiguration: StreamConfiguration = StreamConfiguration()
): DatResult<Camera, DeviceSessionError> {
    when (state.value) {
        DeviceSessionState.STARTED -> Unit
        DeviceSessionState.STOPPING, DeviceSessionState.STOPPED ->
            return DatResult.failure(DeviceSessionError.SESSION_ALREADY_STOPPED)
        else -> return DatResult.failure(DeviceSessionError.SESSION_IDLE)
    }
    capabilities.filterIsInstance<Stream>().forEach {
        it.close()
        capabilities.remove(it)
    }
    val stream = Stream(streamConfiguration)
    capabilities += stream
    return DatResult.success(Camera(stream))
}

class Stream internal constructor(private val configuration: StreamConfiguration) : Closeable {
    private val mutableState = MutableStateFlow(StreamState.STOPPED)
    private val frames =
        MutableSharedFlow<VideoFrame>(extraBufferCapacity = 2, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val errors = MutableSharedFlow<StreamError>(extraBufferCapacity = 16)
    private var frameTask: Future<*>? = null

    val state: StateFlow<StreamState> = mutableState.asStateFlow()
    val videoStream: Flow<VideoFrame> = frames.asSharedFlow()
    val errorStream: Flow<StreamError> = errors.asSharedFlow()

    @Synchronized
    fun start(): DatResult<Unit, StreamError> {
        if (mutableState.value == StreamState.CLOSED) return DatResult.failure(StreamError.STREAM_ERROR)
        if (WearablesSimulator.permissionStatus != PermissionStatus.Granted) {
            return DatResult.failure(StreamError.PERMISSIONS_DENIED)
        }
        if (frameTask == null) {
            mutableState.value = StreamState.STARTING
            val startNs = System.nanoTime()
            var index = 0
            val periodMs = 1000L / configuration.frameRate.coerceIn(1, 1000)
            frameTask =
                framePool.scheduleAtFixedRate({ emitFrame(index++, startNs) }, 0L, periodMs, TimeUnit.MILLISECONDS)
        }
        return DatResult.success(Unit)
    }

    @Synchronized
    fun stop() {
        frameTask?.cancel(false)
        frameTask = null
        mutableState.compareAndSet(StreamState.STARTING, StreamState.STOPPED)
        mutableState.compareAndSet(StreamState.STREAMING, StreamState.STOPPED)
    }

    @Synchronized
    override fun close() {
        stop()
        mutableState.value = StreamState.CLOSED
    }

    internal fun emitError(error: StreamError) {
        errors.tryEmit(error)
    }

    private fun emitFrame(index: Int, startNs: Long) {
        val width = configuration.videoQuality.width
        val height = configuration.videoQuality.height
        val lumaSize = width * height
        val bytes = ByteArray(lumaSize * 3 / 2)
        for (y in 0 until height) {
            for (x in 0 until width) bytes[y * width + x] = (x + y + index * 4).toByte()
        }
        bytes.fill((index * 2).toByte(), lumaSize, lumaSize + lumaSize / 4)
        bytes.fill(128.toByte(), lumaSize + lumaSize / 4, bytes.size)
        frames.tryEmit(VideoFrame(ByteBuffer.wrap(bytes), width, height, (System.nanoTime() - startNs) / 1000))
        mutableState.compareAndSet(StreamState.STARTING, StreamState.STREAMING)
    }
}
