package com.obrotix.thrallvision.app

import io.antmedia.webrtcandroidframework.api.WebRTCClientConfig
import io.antmedia.webrtcandroidframework.core.WebRTCClient
import java.util.concurrent.ConcurrentHashMap
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EncodedImage
import org.webrtc.FrameCorrelationTracker
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoCodecStatus
import org.webrtc.VideoEncoder
import org.webrtc.VideoEncoderFactory
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Ant Media's client with the diagnostics joined through WebRTC's public API: its raw stats reports
 * go to [onStats], its video encoders are wrapped by [DiagnosticVideoEncoderFactory], and its video
 * source gets [VideoSourceDiagnostics] as VideoProcessor. Building it loads the native engine.
 */
open class DiagnosticWebRTCClient(
    config: WebRTCClientConfig,
    private val onStats: (RTCStatsReport) -> Unit
) : WebRTCClient(config) {
    // No initializer: init() runs inside the super constructor, before initializers would.
    private lateinit var diagnosticFactory: PeerConnectionFactory

    /** The library would build a factory with plain encoders here; it is built in createMediaConstraintsInternal. */
    override fun createPeerConnectionFactory(options: PeerConnectionFactory.Options) {}

    /** First runs on the client's WebRTC thread after PeerConnectionFactory.initialize and before any track. */
    override fun createMediaConstraintsInternal() {
        super.createMediaConstraintsInternal()
        if (::diagnosticFactory.isInitialized) return
        val audio = createJavaAudioDevice() as JavaAudioDeviceModule
        adm = audio
        diagnosticFactory = PeerConnectionFactory.builder().setOptions(PeerConnectionFactory.Options())
            .setAudioDeviceModule(audio)
            .setVideoEncoderFactory(DiagnosticVideoEncoderFactory(
                DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, config.videoCodec == "H264 High")))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
        setFactory(diagnosticFactory)
        audio.release()
    }

    /** The video source exists once a peer connection is made; the client keeps it in a private field. */
    override fun createPeerConnectionInternal(streamId: String?, createLocalTrack: Boolean) {
        super.createPeerConnectionInternal(streamId, createLocalTrack)
        val source = WebRTCClient::class.java.getDeclaredField("videoSource").apply { isAccessible = true }.get(this)
        (source as? VideoSource)?.setVideoProcessor(VideoSourceDiagnostics)
    }

    override fun onPeerConnectionStatsReady(report: RTCStatsReport) {
        super.onPeerConnectionStatsReady(report)
        onStats(report)
    }
}

/**
 * Frames offered to the video source and the frame-rate adapter's pass or drop for each, counted by
 * a VideoProcessor on the source (the place a patched VideoSource counted them).
 */
object VideoSourceDiagnostics : VideoProcessor {
    class Snapshot(
        val sourceFramesOffered: Long,
        val sourceFramesDroppedByAdapter: Long,
        val sourceFramesPassedAdapter: Long,
        val lastInterArrivalNs: Long
    )

    private var snapshot = Snapshot(0, 0, 0, 0)
    private var lastArrivalNs = 0L
    @Volatile private var sink: VideoSink? = null
    /** The adapter re-times frames: adapted timestamp (µs, as the encoder sees it) to the capture time registered. */
    private val captureTimeNsByAdaptedUs = ConcurrentHashMap<Long, Long>()

    @Synchronized fun resetDiagnostics() {
        snapshot = Snapshot(0, 0, 0, 0)
        lastArrivalNs = 0L
    }

    @Synchronized fun getLatestDiagnostics(): Snapshot = snapshot

    fun captureTimeNs(adaptedNs: Long, forget: Boolean = false): Long =
        (if (forget) captureTimeNsByAdaptedUs.remove(adaptedNs / 1000) else captureTimeNsByAdaptedUs[adaptedNs / 1000]) ?: adaptedNs

    override fun onFrameCaptured(frame: VideoFrame, parameters: VideoProcessor.FrameAdaptationParameters) {
        val now = System.nanoTime()
        val offered = synchronized(this) {
            val s = snapshot
            snapshot = Snapshot(s.sourceFramesOffered + 1,
                s.sourceFramesDroppedByAdapter + if (parameters.drop) 1 else 0,
                s.sourceFramesPassedAdapter + if (parameters.drop) 0 else 1,
                if (lastArrivalNs > 0) now - lastArrivalNs else s.lastInterArrivalNs)
            lastArrivalNs = now
            snapshot.sourceFramesOffered
        }
        val frameId = FrameCorrelationTracker.lookupByCaptureTimeNs(frame.timestampNs)?.captureFrameId ?: 0L
        if (parameters.drop) {
            FrameCorrelationTracker.recordAdapterDrop(frameId, offered, frame.timestampNs, false)
        } else {
            if (captureTimeNsByAdaptedUs.size >= 4096) captureTimeNsByAdaptedUs.clear()
            captureTimeNsByAdaptedUs[parameters.timestampNs / 1000] = frame.timestampNs
            FrameCorrelationTracker.recordAdapterPass(frameId, offered, frame.timestampNs)
        }
        super.onFrameCaptured(frame, parameters)
    }

    override fun onFrameCaptured(frame: VideoFrame) {
        sink?.onFrame(frame)
    }

    override fun setSink(sink: VideoSink?) {
        this.sink = sink
    }

    override fun onCapturerStarted(success: Boolean) {}
    override fun onCapturerStopped() {}
}

/**
 * The video encoder's requests, accepts, rejects and outputs, counted by [DiagnosticVideoEncoder]
 * around each encoder (the figures a patched HardwareVideoEncoder kept). The MediaCodec internals
 * (dequeue calls and timeouts, no-buffer versus queue-full drops, codec resets) are not visible
 * from outside the encoder and stay 0; every reject counts as droppedOther.
 */
object HardwareVideoEncoderDiagnostics {
    data class Snapshot(
        val totalEncodeRequests: Long = 0, val acceptedFrames: Long = 0, val rejectedFrames: Long = 0,
        val droppedNoBuffer: Long = 0, val droppedQueueFull: Long = 0, val droppedResetFailed: Long = 0,
        val droppedOther: Long = 0, val totalDequeueCalls: Long = 0, val dequeueTimeoutUs: Long = 0,
        val codecResetCount: Long = 0, val lastDequeueIndex: Long = 0, val currentQueueDepth: Long = 0,
        val lastEncodeDurationNs: Long = 0, val lastDequeueDurationNs: Long = 0, val lastInterArrivalNs: Long = 0,
        val codecConfigOutputCount: Long = 0, val encodedImageOutputCount: Long = 0,
        val framesInFlightAtReset: Long = 0, val framesInFlightAtStop: Long = 0, val lastStatus: String = "-"
    )

    private var snapshot = Snapshot()
    private var lastRequestNs = 0L

    @Synchronized fun resetDiagnostics() {
        snapshot = Snapshot()
        lastRequestNs = 0L
    }

    @Synchronized fun getLatestDiagnostics(): Snapshot = snapshot

    @Synchronized internal fun recordEncode(startNs: Long, endNs: Long, status: VideoCodecStatus): Long {
        val s = snapshot
        val ok = status == VideoCodecStatus.OK
        snapshot = s.copy(totalEncodeRequests = s.totalEncodeRequests + 1,
            acceptedFrames = s.acceptedFrames + if (ok) 1 else 0,
            rejectedFrames = s.rejectedFrames + if (ok) 0 else 1, droppedOther = s.droppedOther + if (ok) 0 else 1,
            currentQueueDepth = s.currentQueueDepth + if (ok) 1 else 0, lastEncodeDurationNs = endNs - startNs,
            lastInterArrivalNs = if (lastRequestNs > 0) startNs - lastRequestNs else s.lastInterArrivalNs,
            lastStatus = status.name)
        lastRequestNs = startNs
        return snapshot.totalEncodeRequests
    }

    @Synchronized internal fun recordOutput(): Long {
        val s = snapshot
        snapshot = s.copy(encodedImageOutputCount = s.encodedImageOutputCount + 1,
            currentQueueDepth = (s.currentQueueDepth - 1).coerceAtLeast(0))
        return snapshot.encodedImageOutputCount
    }

    @Synchronized internal fun recordRelease() {
        snapshot = snapshot.copy(framesInFlightAtStop = snapshot.currentQueueDepth)
    }
}

/** Wraps each encoder that [inner] makes in a [DiagnosticVideoEncoder]. */
class DiagnosticVideoEncoderFactory(private val inner: VideoEncoderFactory) : VideoEncoderFactory {
    override fun createEncoder(info: VideoCodecInfo): VideoEncoder? = inner.createEncoder(info)?.let(::DiagnosticVideoEncoder)
    override fun getSupportedCodecs(): Array<VideoCodecInfo> = inner.supportedCodecs
}

/**
 * Passes everything to [inner] and counts encode calls and encoded outputs into
 * [HardwareVideoEncoderDiagnostics] and FrameCorrelationTracker. A native encoder (one that
 * returns a native handle) is driven by the engine directly, so it is not counted.
 */
class DiagnosticVideoEncoder(private val inner: VideoEncoder) : VideoEncoder {
    override fun createNativeVideoEncoder(): Long = inner.createNativeVideoEncoder()
    override fun isHardwareEncoder(): Boolean = inner.isHardwareEncoder

    override fun initEncode(settings: VideoEncoder.Settings, callback: VideoEncoder.Callback): VideoCodecStatus =
        inner.initEncode(settings) { image: EncodedImage, info: VideoEncoder.CodecSpecificInfo ->
            val outputIndex = HardwareVideoEncoderDiagnostics.recordOutput()
            val captureNs = VideoSourceDiagnostics.captureTimeNs(image.captureTimeNs, forget = true)
            FrameCorrelationTracker.recordEncoderOutput(frameIdOf(captureNs), outputIndex, captureNs)
            callback.onEncodedFrame(image, info)
        }

    override fun encode(frame: VideoFrame, info: VideoEncoder.EncodeInfo): VideoCodecStatus {
        val captureNs = VideoSourceDiagnostics.captureTimeNs(frame.timestampNs)
        val frameId = frameIdOf(captureNs)
        val start = System.nanoTime()
        val status = inner.encode(frame, info)
        val requestIndex = HardwareVideoEncoderDiagnostics.recordEncode(start, System.nanoTime(), status)
        FrameCorrelationTracker.recordEncoderRequest(frameId, requestIndex, captureNs)
        if (status == VideoCodecStatus.OK) FrameCorrelationTracker.recordEncoderAccept(frameId, captureNs)
        else FrameCorrelationTracker.recordEncoderDrop(frameId, captureNs, status.name)
        return status
    }

    override fun release(): VideoCodecStatus = inner.release().also { HardwareVideoEncoderDiagnostics.recordRelease() }
    override fun setRateAllocation(allocation: VideoEncoder.BitrateAllocation, framerate: Int): VideoCodecStatus =
        inner.setRateAllocation(allocation, framerate)
    override fun setRates(parameters: VideoEncoder.RateControlParameters): VideoCodecStatus = inner.setRates(parameters)
    override fun getScalingSettings(): VideoEncoder.ScalingSettings = inner.scalingSettings
    override fun getResolutionBitrateLimits(): Array<VideoEncoder.ResolutionBitrateLimits> = inner.resolutionBitrateLimits
    override fun getImplementationName(): String = inner.implementationName
    override fun getEncoderInfo(): VideoEncoder.EncoderInfo = inner.encoderInfo

    private fun frameIdOf(captureNs: Long) = FrameCorrelationTracker.lookupByCaptureTimeNs(captureNs)?.captureFrameId ?: 0L
}
