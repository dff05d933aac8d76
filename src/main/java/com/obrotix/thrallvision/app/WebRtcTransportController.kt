/*
 * Runs one streaming session through an Ant Media WebRTC client, either publishing video or
 * playing a remote stream as a watcher, and reports logs, state snapshots and quality telemetry
 * through callbacks. startTransport builds the client and registers the listener and network
 * callback; publish or play is issued only when the listener reports a connected WebSocket. In
 * publish mode, callers push frames through submitRealFrame: raw I420 is copied straight into the
 * custom capturer, while compressed frames pass through an HEVC decoder thread that converts its
 * output to NV21. Until the first real frame arrives, a timer writes black warmup frames.
 * Unexpected disconnects tear the client down and schedule a fresh start after two seconds, unless
 * stopTransport marked the stop as intentional.
 */
package com.obrotix.thrallvision.app

import android.app.Activity
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.Image
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.antmedia.webrtcandroidframework.api.DefaultWebRTCListener
import io.antmedia.webrtcandroidframework.api.IWebRTCClient
import io.antmedia.webrtcandroidframework.api.WebRTCClientConfig
import io.antmedia.webrtcandroidframework.core.CustomVideoCapturer
import io.antmedia.webrtcandroidframework.core.StreamInfo
import io.antmedia.webrtcandroidframework.core.WebRTCClient
import java.time.Instant
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.JavaI420Buffer
import org.webrtc.NV21Buffer
import org.webrtc.RTCStatsReport
import org.webrtc.RtpParameters
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoFrame

/**
 * Owns a single client at a time. Lifecycle fields are changed on the main thread, because
 * startTransport and stopTransport re-post themselves there and the listener posts its work there;
 * frame submission and the decoder and timer threads only read the client and bump counters.
 */
class WebRtcTransportController(
    private val activity: Activity,
    private val onLog: (String) -> Unit,
    private val onStateChanged: (WebRtcTransportState) -> Unit,
    private val onQualityTelemetry: (StreamQualityTelemetry) -> Unit = {},
) {
    // Null until startTransport builds it, and reset to null by stopTransport and by
    // unexpected-disconnect handling. A non-null value makes startTransport reject a second start,
    // so the reconnect path clears it first.
    private var antMediaClient: WebRTCClient? = null
    /** Builds the client from the builder's config: a DiagnosticWebRTCClient, which loads the native engine and hands on its stats reports. */
    var clientFactory: (WebRTCClientConfig, (RTCStatsReport) -> Unit) -> WebRTCClient = ::DiagnosticWebRTCClient
    // Replaced with updated copies on each lifecycle event; isRunning reads it to tell a stopped
    // ("Disabled") transport from a live one.
    var currentState: WebRtcTransportState = WebRtcTransportState()
        private set
    private val mainHandler = Handler(Looper.getMainLooper())
    // Makes disconnect handling run at most once per connection. handleTransportDisconnected
    // claims it with compareAndSet; a new start, a fresh WebSocket connection or a reconnect
    // attempt clears it, and stopTransport sets it so that callbacks during shutdown are ignored.
    private val disconnectHandledForTransport = AtomicBoolean(false)
    // Set when the publish or play request goes out after the WebSocket connects, so a repeated
    // connected callback cannot send a second request. It is cleared by start, by stop, and when
    // issuing the request throws.
    private var startRequestIssued = false
    // Set by stopTransport and cleared by startTransport; while set, disconnects and errors never
    // schedule a reconnect.
    private var isIntentionalStop = false
    // The pending two-second reconnect, if any. Start and stop remove it from the handler so that
    // a stale attempt cannot restart a transport that has since been stopped.
    private var reconnectRunnable: Runnable? = null
    // Set only after the play request is issued; together with isPublishing it decides whether
    // stats polling and stopTransport's stop calls run.
    private var isPlaying = false
    private var isPublishing = false
    var isWatcherMode = false
        private set
    // Camera choices from the last start, replayed by the auto-reconnect.
    private var lastUseCamera = false
    private var lastUseFrontCamera = false
    private var lastNetworkRecoveryElapsedMs = 0L
    private var networkRecoveryScheduled = false
    private var networkCallbackRegistered = false
    private var connectivityManager: ConnectivityManager? = null
    private var defaultNetwork: Network? = null

    // Resolved size, rate and bitrate from the last start, 0 before any start. Telemetry,
    // warmup-frame sizing and the bitrate cap re-applied in publish callbacks all read these.
    private var requestedWidth = 0
    private var requestedHeight = 0
    private var requestedFps = 0
    private var requestedBitrateKbps = 0

    var localVideoRenderer: SurfaceViewRenderer? = null
    var remoteVideoRenderer: SurfaceViewRenderer? = null

    var webrtcTransportEnabled: Boolean = true
    // Only the host and path are kept; startTransport strips the scheme and chooses ws or wss
    // itself.
    var signalingUrl: String = "wss://media.relaystream.example/WebRTCApp/websocket"
    var stunServerUri: String = "stun:142.250.14.46:19302"
    // Used as the stream id for publish, play, stop and stats. When blank, stats polling,
    // network-change handling and auto-reconnect are skipped; when empty, the post-connect request
    // is suppressed.
    var sessionCode: String = ""
    private var mediaToken: String? = null

    // Only the URL field and the state snapshot change; a running client keeps its server until
    // the next start.
    fun updateSignalingUrl(url: String) {
        signalingUrl = url
        currentState = currentState.copy(signalingUrl = url)
    }

    fun updateSessionCode(code: String) {
        sessionCode = code
        currentState = currentState.copy(sessionCode = code)
    }

    // A blank token is stored as null, so publish and play fall back to their token-less
    // overloads.
    fun updateMediaToken(token: String?) {
        mediaToken = token?.takeIf { it.isNotBlank() }
    }
    var webrtcSendRealGlassesFrames: Boolean = true
    var enableWarmupTicker: Boolean = true
    var webrtcUseSyntheticFrames: Boolean = false
    var webrtcRequiresBackendSignaling: Boolean = false

    // Frame counters reset at each start. Offered counts every submitRealFrame call, written
    // counts frames handed to the capturer, including decoded HEVC output, and failures counts
    // exceptions on the raw I420 path.
    var realFramesOffered: Long = 0L; private set
    var realFramesWritten: Long = 0L; private set
    var realFrameWriteFailures: Long = 0L; private set
    var syntheticWarmupFramesWritten: Long = 0L; private set
    // ISO-8601 instant of the first real frame written since the last start, or null if there has
    // been none.
    var firstRealFrameUtc: String? = null; private set
    var lastTransportStopUtc: String? = null; private set

    // The warmup timer, or null once it has been cancelled, either by a real frame or by its own
    // exit check.
    private var warmupFrameTimer: Timer? = null

    // Timestamp resolver used when no cadence tracker is attached
    val fallbackTimestampResolver = LiveCaptureCadenceTracker.WearableTimestampTracker()
    // Capturer class seen on the previous submitRealFrame call; any change forces that frame's log
    // line.
    private var lastObservedCapturerClass: String = ""

    // True only while not in the "Disabled" state and while a play or publish request is
    // outstanding; a freshly started client that is still waiting for its WebSocket reports false.
    fun isRunning(): Boolean = currentState.transportMode != "Disabled" && (isPlaying || isPublishing)

    /**
     * Logs whether automatic recovery is suppressed (intentional stop) or expected after [source].
     */
    private fun observeSdkReconnect(source: String) {
        if (isIntentionalStop) {
            onLog("[WebRTC Reconnect] SDK recovery suppressed because stop was intentional")
        } else {
            onLog("[WebRTC Reconnect] Automatic recovery scheduled after $source")
        }
    }

    // Requests a WebRTC stats report; it reaches the cadence tracker's sender stats through clientFactory's callback
    fun pollWebRtcSenderStats() {
        // Returns quietly when there is no client, no session, or nothing published or played;
        // failures from getStats are swallowed.
        val client = antMediaClient ?: return
        if (sessionCode.isBlank()) return
        if (!isPublishing && !isPlaying) return
        try {
            client.getStats(sessionCode)
        } catch (_: Throwable) {}
    }

    // Setting a tracker wires its periodic tick to stats polling, so reports arrive without any
    // other caller; startTransport wires it again after building the client.
    var cadenceTracker: LiveCaptureCadenceTracker? = null
        set(value) {
            field = value
            value?.onPeriodicTick = { pollWebRtcSenderStats() }
        }

    // Snapshot of the client's publish stats scaled for display: a loss ratio of 0.02 becomes 2.0,
    // and a round trip or jitter of 0.045 becomes 45. Each value is null when the stats are
    // absent, and codec is given only by the stream-info callback.
    private fun reportQualityTelemetry(codec: String? = null) {
        val stats = antMediaClient?.statsCollector?.publishStats
        val video = stats?.videoTrackStats
        val audio = stats?.audioTrackStats
        // The route is the communication device's type and product name on API 31 and later,
        // "system default" otherwise, and null when no AudioManager is available.
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val route = audioManager?.let {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                    it.communicationDevice?.let { device -> "${device.type}: ${device.productName}" } ?: "system default"
                else -> "system default"
            }
        }
        onQualityTelemetry(StreamQualityTelemetry(
            requestedWidth,
            requestedHeight,
            requestedFps,
            requestedBitrateKbps,
            stats?.videoBitrate,
            stats?.audioBitrate,
            video?.packetLostRatio?.times(100f),
            video?.roundTripTime?.times(1000.0)?.toLong(),
            video?.jitter?.times(1000.0)?.toLong(),
            video?.framesEncodedPerSecond,
            codec,
            route,
        ))
    }

    // Idempotent through networkCallbackRegistered. The current active network becomes the
    // baseline, so a first onAvailable for that same network only logs instead of counting as a
    // change.
    private fun registerNetworkRecoveryCallback() {
        if (networkCallbackRegistered) return
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        connectivityManager = manager
        defaultNetwork = manager.activeNetwork
        try {
            manager.registerDefaultNetworkCallback(networkCallback)
            networkCallbackRegistered = true
            onLog("[WebRTC Reconnect] Monitoring default-network changes")
        } catch (e: Throwable) {
            onLog("[WebRTC Reconnect] Network monitoring unavailable: ${e.message}")
        }
    }

    // Safe to call more than once; it also forgets the baseline network so the next registration
    // starts fresh.
    private fun unregisterNetworkRecoveryCallback() {
        if (!networkCallbackRegistered) return
        try {
            connectivityManager?.unregisterNetworkCallback(networkCallback)
        } catch (_: Throwable) {}
        networkCallbackRegistered = false
        connectivityManager = null
        defaultNetwork = null
        networkRecoveryScheduled = false
    }

    // Only logs the switch, and only for a live, non-intentional session; the client is not
    // restarted here, so the path change is left to WebRTC's own ICE handling.
    private fun requestSdkRecoveryForNetworkChange(previous: Network, replacement: Network) {
        if (isIntentionalStop || antMediaClient == null || sessionCode.isBlank()) return
        onLog("[WebRTC Reconnect] Default network changed ($previous -> $replacement); allowing WebRTC native ICE migration")
    }

    private fun i420ToNv21(i420: ByteArray, w: Int, h: Int): ByteArray {
        val ySize = w * h
        val uvSize = (w * h) / 4
        val requiredSize = ySize + uvSize + uvSize
        if (i420.size < requiredSize) {
            throw IllegalArgumentException("I420 frame too small: actual=${i420.size} expected=$requiredSize")
        }
        val nv21 = ByteArray(requiredSize)
        // Y plane
        System.arraycopy(i420, 0, nv21, 0, ySize)
        // UV interleave (V then U into NV21)
        var offsetU = ySize
        var offsetV = ySize + uvSize
        var outUV = ySize
        for (i in 0 until uvSize) {
            nv21[outUV++] = i420[offsetV + i]   // V first
            nv21[outUV++] = i420[offsetU + i]   // U after
        }
        return nv21
    }

    // Writes a black frame every 200 ms (5 per second) on a daemon timer until a real frame lands.
    // It runs only after a publish request and exits by itself once a real frame is written,
    // publishing ends, the client is gone or the ticker is disabled.
    private fun startWarmupFrameTicker() {
        if (!enableWarmupTicker) {
            onLog("[WebRTC Warmup] Warmup ticker disabled (camera-first active)")
            return
        }
        // Cancelling first keeps at most one ticker alive when publish is issued again.
        warmupFrameTimer?.cancel()
        val t = Timer("WebRtcWarmupTicker", true)
        t.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (realFramesWritten <= 0L && isPublishing && antMediaClient != null && enableWarmupTicker) {
                    // Before any start the requested size is 0, so the portrait default 720x1280
                    // is used.
                    val w = if (requestedWidth > 0) requestedWidth else 720
                    val h = if (requestedHeight > 0) requestedHeight else 1280
                    writeWarmupFrame(w, h)
                } else {
                    cancel()
                    warmupFrameTimer = null
                }
            }
        }, 0L, 200L)
        warmupFrameTimer = t
    }

    private fun stopWarmupFrameTicker() {
        warmupFrameTimer?.cancel()
        warmupFrameTimer = null
    }

    // The warmup counter grows before the write, so it counts attempts even when the write throws;
    // nothing is written when the capturer is not the custom one. Chroma rows round up, so a width
    // of 721 fills 361 chroma bytes per row.
    fun writeWarmupFrame(width: Int, height: Int) {
        val capturer = antMediaClient?.videoCapturer
        if (capturer is CustomVideoCapturer) {
            syntheticWarmupFramesWritten++
            try {
                val buffer = JavaI420Buffer.allocate(width, height)
                val yDataByteBuffer = buffer.dataY
                val yStride = buffer.strideY
                val yRow = ByteArray(width) { 0x10.toByte() } // Black
                for (i in 0 until height) {
                    // Each row starts at its stride offset, so any padding at the end of a row is
                    // left as allocated.
                    yDataByteBuffer.position(i * yStride)
                    yDataByteBuffer.put(yRow)
                }
                val uvWidth = (width + 1) / 2
                val uvHeight = (height + 1) / 2
                val uDataByteBuffer = buffer.dataU
                val uStride = buffer.strideU
                val uRow = ByteArray(uvWidth) { 0x80.toByte() } // Neutral
                for (i in 0 until uvHeight) {
                    uDataByteBuffer.position(i * uStride)
                    uDataByteBuffer.put(uRow)
                }
                val vDataByteBuffer = buffer.dataV
                val vStride = buffer.strideV
                val vRow = ByteArray(uvWidth) { 0x80.toByte() } // Neutral
                for (i in 0 until uvHeight) {
                    vDataByteBuffer.position(i * vStride)
                    vDataByteBuffer.put(vRow)
                }
                // Rotation 0, with a monotonic nanosecond timestamp taken at write time, because
                // warmup frames have no capture time of their own.
                val videoFrame = VideoFrame(buffer, 0, System.nanoTime())
                capturer.writeFrame(videoFrame)
            } catch (_: Throwable) {}
        }
    }

    // Created lazily by the first compressed frame and replaced whenever the frame size changes;
    // stopTransport stops it and clears it.
    private var hevcDecoder: HevcDecoder? = null

    // A single decoder thread owns the MediaCodec: it takes queued compressed frames, feeds them
    // as input, and drains decoded images, which are converted to NV21 and written to the
    // capturer. Width and height fix both the codec format and the size of the frames handed to
    // WebRTC.
    private inner class HevcDecoder(val width: Int, val height: Int) {
        private var codec: MediaCodec? = null
        /**
         * Volatile because stop() clears it from another thread while the decoder loop keeps
         * reading it.
         */
        @Volatile private var isRunning = false
        private var decoderThread: Thread? = null
        private val frameQueue = LinkedBlockingQueue<ThrallVisionFrame>()

        fun start() {
            if (isRunning) return
            isRunning = true
            decoderThread = Thread {
                try {
                    // The codec is created and configured on the decoder thread, without an output
                    // surface, so decoded buffers can be read as Image objects.
                    codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC)
                    val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, width, height)
                    codec?.configure(format, null, null, 0)
                    codec?.start()

                    val info = MediaCodec.BufferInfo()
                    while (isRunning) {
                        // 1. Feed Input
                        val frame = frameQueue.poll(10, TimeUnit.MILLISECONDS)
                        if (frame != null) {
                            var inputIndex = -1
                            // Waits in 10 ms slices (10000 µs) for a free input slot and drains
                            // output in between, because the codec may hold every input buffer
                            // until its output is taken.
                            while (isRunning) {
                                inputIndex = codec?.dequeueInputBuffer(10000) ?: -1
                                if (inputIndex >= 0) break
                                drainOutput(info)
                            }
                            // If the decoder stopped while waiting, the index stays -1 and the
                            // frame is dropped.
                            if (inputIndex >= 0) {
                                val inputBuffer = codec?.getInputBuffer(inputIndex)
                                inputBuffer?.clear()
                                inputBuffer?.put(frame.bufferBytes)
                                
                                var flags = 0
                                // Frames carrying parameter sets are marked through the metadata
                                // string "true", so the codec treats them as configuration rather
                                // than picture data.
                                if (frame.metadata["isCodecConfig"] == "true") {
                                    flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                                }
                                
                                codec?.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    frame.bufferBytes.size,
                                    frame.timestampUs,
                                    flags
                                )
                            }
                        }

                        // 2. Drain Output
                        drainOutput(info)
                    }
                } catch (e: Exception) {
                    onLog("[HevcDecoder] Thread error: ${e.message}")
                } finally {
                    // A decoder that failed takes no more frames.
                    isRunning = false
                    try { codec?.stop() } catch (_: Exception) {}
                    try { codec?.release() } catch (_: Exception) {}
                }
            }
            decoderThread?.start()
        }

        /**
         * Non-blocking: a timeout of 0 returns a negative code at once when nothing is ready, and
         * any negative code, including format-change notices, ends the loop.
         */
        private fun drainOutput(info: MediaCodec.BufferInfo) {
            var outIndex = codec?.dequeueOutputBuffer(info, 0) ?: -1
            while (outIndex >= 0) {
                // Get image from output buffer
                val image = codec?.getOutputImage(outIndex)
                if (image != null) {
                    // Uses the decoder's configured size rather than the image's size for the
                    // WebRTC buffer.
                    pushImageToWebRTC(image, info.presentationTimeUs, width, height)
                }
                // Released without rendering, because the pixels have already been copied out.
                codec?.releaseOutputBuffer(outIndex, false)
                outIndex = codec?.dequeueOutputBuffer(info, 0) ?: -1
            }
        }

        /**
         * Decoded images are discarded without counting a drop when the capturer is not the custom
         * one; on success the same counters, first-frame time and warmup stop apply as on the raw
         * path.
         */
        private fun pushImageToWebRTC(image: Image, timestampUs: Long, w: Int, h: Int) {
            val capturer = antMediaClient?.videoCapturer
            if (capturer is CustomVideoCapturer) {
                // We convert YUV Image to NV21 ByteArray
                val nv21 = extractNV21FromImage(image)
                val buffer = NV21Buffer(nv21, w, h, null)
                val localTsNs = LiveCaptureCadenceTracker.defaultArrivalNs()
                // The source timestamp is mapped to a local presentation time by the cadence
                // tracker's timestamp tracker, or by the fallback resolver when there is none;
                // this path passes no capture frame id.
                val localPtsNs = cadenceTracker?.timestampTracker?.resolveAndRecord(timestampUs, localTsNs) ?: fallbackTimestampResolver.resolveAndRecord(timestampUs, localTsNs)
                val videoFrame = VideoFrame(buffer, 0, localPtsNs)
                capturer.writeFrame(videoFrame)
                realFramesWritten++
                cadenceTracker?.stage5WebRtcWritten?.recordFrame()
                if (firstRealFrameUtc == null) firstRealFrameUtc = Instant.now().toString()
                stopWarmupFrameTicker()
            }
        }

        /**
         * NV21 is a full Y plane followed by interleaved V,U pairs at quarter resolution, so
         * 1280x720 needs 1280*720*3/2 = 1382400 bytes.
         */
        private fun extractNV21FromImage(image: Image): ByteArray {
            val w = image.width
            val h = image.height
            val nv21 = ByteArray(w * h * 3 / 2)
            
            val yPlane = image.planes[0]
            val uPlane = image.planes[1]
            val vPlane = image.planes[2]

            val yBuffer = yPlane.buffer
            val yRowStride = yPlane.rowStride
            var offset = 0
            // Copies row by row from each row's stride offset, so padding beyond the visible width
            // is skipped.
            for (i in 0 until h) {
                yBuffer.position(i * yRowStride)
                yBuffer.get(nv21, offset, w)
                offset += w
            }

            val uBuffer = uPlane.buffer
            val vBuffer = vPlane.buffer
            val uRowStride = uPlane.rowStride
            val vRowStride = vPlane.rowStride
            val uPixelStride = uPlane.pixelStride
            val vPixelStride = vPlane.pixelStride

            // Chroma size rounds down here, while the array above was sized with w*h*3/2; for even
            // sizes the two agree.
            val uvHeight = h / 2
            val uvWidth = w / 2
            
            var pos = w * h
            // NV21 interleaves V before U
            val vTemp = ByteArray(vRowStride)
            val uTemp = ByteArray(uRowStride)

            for (i in 0 until uvHeight) {
                vBuffer.position(i * vRowStride)
                val vRemaining = vBuffer.remaining()
                val vLen = if (vRemaining >= vRowStride) vRowStride else vRemaining
                vBuffer.get(vTemp, 0, vLen)

                uBuffer.position(i * uRowStride)
                val uRemaining = uBuffer.remaining()
                val uLen = if (uRemaining >= uRowStride) uRowStride else uRemaining
                uBuffer.get(uTemp, 0, uLen)

                // Samples are taken every pixelStride bytes, which covers both planar chroma
                // (stride 1) and interleaved chroma (stride 2) in Android's YUV_420_888 images.
                for (j in 0 until uvWidth) {
                    nv21[pos++] = vTemp[j * vPixelStride]
                    nv21[pos++] = uTemp[j * uPixelStride]
                }
            }
            return nv21
        }

        fun queueFrame(frame: ThrallVisionFrame) {
            // Every frame is kept in order while the decoder runs: each one may be a parameter set
            // or a reference for the frames after it.
            if (isRunning) frameQueue.offer(frame)
        }

        /**
         * Waits up to 1 s for the thread; the codec is stopped and released in the thread's
         * finally block, not here.
         */
        fun stop() {
            isRunning = false
            decoderThread?.join(1000)
        }
    }

    // Accepts either raw I420 or compressed HEVC for a publishing session. Raw frames are copied
    // into a JavaI420Buffer honoring destination strides, stamped with a resolved presentation
    // time and written; compressed frames are handed to the decoder, which writes them later.
    fun submitRealFrame(frame: ThrallVisionFrame) {
        realFramesOffered++
        val capturer = antMediaClient?.videoCapturer
        val capturerClass = capturer?.javaClass?.name ?: "null"
        // Used only in the log line: 1280x720 gives 1382400 bytes.
        val expectedI420Bytes = (frame.width * frame.height * 3) / 2
        // Logs frames 1 to 5, every 30th frame (30, 60, ...), and any frame where the capturer
        // class changed.
        val shouldLogFrameInjection = realFramesOffered <= 5L ||
            realFramesOffered % 30L == 0L ||
            capturerClass != lastObservedCapturerClass
        if (shouldLogFrameInjection) {
            onLog(
                "[WebRTC FrameInjection] offered=$realFramesOffered written=$realFramesWritten " +
                    "failures=$realFrameWriteFailures capturer=$capturerClass publishing=$isPublishing " +
                    "format=${frame.format} compressed=${frame.isCompressed} width=${frame.width} " +
                    "height=${frame.height} bytes=${frame.bufferBytes.size} expectedI420Bytes=$expectedI420Bytes"
            )
        }
        lastObservedCapturerClass = capturerClass

        // Without the custom capturer no frame can be injected, so the frame counts as a stage-5
        // drop and is discarded.
        if (capturer !is CustomVideoCapturer) {
            cadenceTracker?.stage5WebRtcWritten?.recordDrop()
            if (shouldLogFrameInjection) onLog("[WebRTC FrameInjection] DROP: CustomVideoCapturer is not available")
            return
        }

        if (frame.isCompressed) {
            // A size change restarts the decoder; stop() may block this caller for up to 1 s while
            // the old thread exits.
            if (hevcDecoder == null || hevcDecoder?.width != frame.width || hevcDecoder?.height != frame.height) {
                hevcDecoder?.stop()
                hevcDecoder = HevcDecoder(frame.width, frame.height)
                hevcDecoder?.start()
            }
            hevcDecoder?.queueFrame(frame)
            // Written and first-frame counters for compressed input are updated later, from the
            // decoder thread, once output appears.
            return
        }

        try {
            // Frame bytes are tightly packed I420: Y, then U, then V planes.
            val w = frame.width
            val h = frame.height
            val ySize = w * h
            // Chroma dimensions round up, so 721x481 gives 361*241 = 87001 bytes per chroma plane.
            val uSize = ((w + 1) / 2) * ((h + 1) / 2)
            val vSize = uSize
            val expectedSize = ySize + uSize + vSize

            // Pad short frames to the expected size
            val bytes = if (frame.bufferBytes.size >= expectedSize) {
                frame.bufferBytes
            } else {
                val b = ByteArray(expectedSize)
                System.arraycopy(frame.bufferBytes, 0, b, 0, frame.bufferBytes.size)
                b
            }

            val buffer = JavaI420Buffer.allocate(w, h)
            
            // Copy Y Plane perfectly respecting stride in case stride != width
            val yDataByteBuffer = buffer.dataY
            val yStride = buffer.strideY
            // When the stride equals the width the plane is one contiguous copy; otherwise each
            // source row of w bytes goes to its stride offset.
            if (yStride == w) {
                yDataByteBuffer.put(bytes, 0, ySize)
            } else {
                for (i in 0 until h) {
                    yDataByteBuffer.position(i * yStride)
                    yDataByteBuffer.put(bytes, i * w, w)
                }
            }

            // Copy U Plane perfectly respecting stride
            val halfWidth = (w + 1) / 2
            val halfHeight = (h + 1) / 2
            val uDataByteBuffer = buffer.dataU
            val uStride = buffer.strideU
            // Source chroma rows are halfWidth bytes apart, while destination rows are uStride
            // apart.
            if (uStride == halfWidth) {
                uDataByteBuffer.put(bytes, ySize, uSize)
            } else {
                for (i in 0 until halfHeight) {
                    uDataByteBuffer.position(i * uStride)
                    uDataByteBuffer.put(bytes, ySize + (i * halfWidth), halfWidth)
                }
            }

            // Copy V Plane perfectly respecting stride
            val vDataByteBuffer = buffer.dataV
            val vStride = buffer.strideV
            if (vStride == halfWidth) {
                vDataByteBuffer.put(bytes, ySize + uSize, vSize)
            } else {
                for (i in 0 until halfHeight) {
                    vDataByteBuffer.position(i * vStride)
                    vDataByteBuffer.put(bytes, ySize + uSize + (i * halfWidth), halfWidth)
                }
            }

            val localTsNs = LiveCaptureCadenceTracker.defaultArrivalNs()
            // This path also passes the capture frame id, so the tracker can match the frame with
            // its capture record.
            val localPtsNs = cadenceTracker?.timestampTracker?.resolveAndRecord(
                frame.timestampUs,
                localTsNs,
                frame.captureFrameId
            ) ?: fallbackTimestampResolver.resolveAndRecord(
                frame.timestampUs,
                localTsNs,
                frame.captureFrameId
            )

            val videoFrame = VideoFrame(buffer, 0, localPtsNs)
            capturer.writeFrame(videoFrame)
            realFramesWritten++
            cadenceTracker?.stage5WebRtcWritten?.recordFrame()
            if (firstRealFrameUtc == null) firstRealFrameUtc = Instant.now().toString()
            // The first real frame ends the warmup ticker; later calls just find it already
            // cleared.
            stopWarmupFrameTicker()
            // Logs writes 1 to 5 and every 30th write.
            if (realFramesWritten <= 5L || realFramesWritten % 30L == 0L) {
                onLog(
                    "[WebRTC FrameInjection] WRITE COMPLETE: written=$realFramesWritten " +
                        "captureFrameId=${frame.captureFrameId} timestampUs=${frame.timestampUs} captureTimeNs=$localPtsNs"
                )
            }
        } catch (e: Throwable) {
            cadenceTracker?.stage5WebRtcWritten?.recordDrop()
            realFrameWriteFailures++
            onLog("[WebRTC FrameInjection] WRITE FAILED: ${e.javaClass.name}: ${e.message}")
        }
    }

    // Writes caller-provided NV21 directly. Unlike submitRealFrame, it updates no counters or
    // cadence stages, does not stop the warmup ticker, and does nothing when the capturer is not
    // the custom one.
    fun submitRealNV21Frame(nv21Bytes: ByteArray, width: Int, height: Int, timestampUs: Long) {
        val capturer = antMediaClient?.videoCapturer
        if (capturer is CustomVideoCapturer) {
            val nv21Buffer = NV21Buffer(nv21Bytes, width, height, null)
            val localTsNs = LiveCaptureCadenceTracker.defaultArrivalNs()
            val localPtsNs = cadenceTracker?.timestampTracker?.resolveAndRecord(timestampUs, localTsNs) ?: fallbackTimestampResolver.resolveAndRecord(timestampUs, localTsNs)
            val videoFrame = VideoFrame(nv21Buffer, 0, localPtsNs)
            capturer.writeFrame(videoFrame)
        }
    }

    // Publishes with the custom source and no camera, which is the default path for injected
    // frames.
    fun startSyntheticTest() {
        startTransport(false, false, false)
    }

    // ConnectivityManager delivers these callbacks on its own thread; posting to the main thread
    // keeps defaultNetwork consistent with the code that reads it there.
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            mainHandler.post {
                val previous = defaultNetwork
                defaultNetwork = network
                // A null baseline, or the same network again, only logs; only a switch to a
                // different network counts as a change.
                if (previous != null && previous != network) {
                    requestSdkRecoveryForNetworkChange(previous, network)
                } else {
                    onLog("[WebRTC Reconnect] Default network available; baseline retained")
                }
            }
        }

        override fun onLost(network: Network) {
            mainHandler.post {
                // Losses of networks other than the tracked default are ignored.
                if (network == defaultNetwork) {
                    onLog("[WebRTC Reconnect] Default network lost; waiting for replacement route")
                }
            }
        }
    }

    // Re-posts itself to the main thread when called elsewhere, so every start runs serialized
    // with stop and the listener.
    fun startTransport(isWatcherMode: Boolean = false, useCamera: Boolean = false, useFrontCamera: Boolean = false) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { startTransport(isWatcherMode, useCamera, useFrontCamera) }
            return
        }
        onLog("[WebRTC Lifecycle] User-started transport accepted")
        // Any live flag or leftover client rejects the start; stop and the reconnect path both
        // clear the client first, which lets a restart through.
        if (isPublishing || isPlaying || antMediaClient != null) {
            onLog("[WebRTC Lifecycle] DUPLICATE START SUPPRESSED: publishing=$isPublishing playing=$isPlaying clientExists=${antMediaClient != null} session=$sessionCode")
            return
        }
        isIntentionalStop = false
        this.isWatcherMode = isWatcherMode
        lastUseCamera = useCamera
        lastUseFrontCamera = useFrontCamera
        // Cancels any pending auto-reconnect so it cannot start a second transport after this one.
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
        startRequestIssued = false
        // Counters, first-frame time and stop time reset here, before the enabled check, so a
        // blocked start still clears them.
        disconnectHandledForTransport.set(false)
        realFramesOffered = 0L
        realFramesWritten = 0L
        realFrameWriteFailures = 0L
        syntheticWarmupFramesWritten = 0L
        firstRealFrameUtc = null
        lastTransportStopUtc = null
        
        onLog("WEBRTC TRANSPORT STARTING")
        
        // A blocked start leaves the state snapshot unchanged and sends no state callback.
        if (!webrtcTransportEnabled) {
            onLog("WEBRTC START BLOCKED: disabled")
            return
        }

        val newState = WebRtcTransportState(
            "WebRTC Active",
            signalingUrl,
            sessionCode,
            "Connecting",
            "Checking",
            "Connecting",
            "Starting",
            0L,
            "--"
        )
        // The connecting snapshot is published before the client is built, so observers see it
        // even if building fails.
        currentState = newState
        updateState(newState)

        val requestsSecureScheme = signalingUrl.startsWith("wss://") || signalingUrl.startsWith("https://")
        var serverUrl = signalingUrl
            .replace("https://", "")
            .replace("http://", "")
            .replace("wss://", "")
            .replace("ws://", "")
        serverUrl = if (requestsSecureScheme || serverUrl.contains("5443") || serverUrl.contains("relaystream")) "wss://$serverUrl" else "ws://$serverUrl"
        
        // Ensure path is correct
        if (!serverUrl.contains("/WebRTCAppEE/websocket") && !serverUrl.contains("/WebRTCApp/websocket") && !serverUrl.contains("/LiveApp/websocket") && !serverUrl.contains("/livevantageapp/websocket")) {
            serverUrl = "$serverUrl/WebRTCApp/websocket"
        }
        
        Log.e("ANTMEDIA_DEBUG", "Final WebRTC serverUrl is: $serverUrl")

        // Stored preferences override the defaults: landscape 1280x720 at 30 fps for a camera,
        // portrait 720x1280 at 24 fps for injected frames, and 4500 kbps for both.
        val prefs = activity.getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
        val defaultWidth = if (useCamera) 1280 else 720
        val defaultHeight = if (useCamera) 720 else 1280
        var configuredWidth = prefs.getInt("webrtc_video_width", defaultWidth)
        var configuredHeight = prefs.getInt("webrtc_video_height", defaultHeight)
        val configuredFps = prefs.getInt("webrtc_video_fps", if (useCamera) 30 else 24)
        val configuredBitrate = prefs.getInt("webrtc_video_bitrate", 4500)

        // A stored 1920x720 pair is not used and falls back to the defaults for the chosen source.
        if (configuredWidth == 1920 && configuredHeight == 720) {
            configuredWidth = defaultWidth
            configuredHeight = defaultHeight
        }

        // Orientation is forced to match the source: a stored 1280x720 for injected frames becomes
        // 720x1280, and a portrait size for a camera is swapped to landscape.
        if (!useCamera && configuredWidth > configuredHeight) {
            val tempW = configuredWidth
            configuredWidth = configuredHeight
            configuredHeight = tempW
        } else if (useCamera && configuredHeight > configuredWidth) {
            val tempH = configuredHeight
            configuredHeight = configuredWidth
            configuredWidth = tempH
        }

        // Kept for telemetry, for warmup sizing, and for the bitrate cap re-applied when the peer
        // connection and publish start.
        requestedWidth = configuredWidth
        requestedHeight = configuredHeight
        requestedFps = configuredFps
        requestedBitrateKbps = configuredBitrate

        val builder = IWebRTCClient.builder()
            .setActivity(activity)
            .setServerUrl(serverUrl)
            .setWebRTCListener(createWebRTCListener())
            .setInitiateBeforeStream(true)
            .setVideoWidth(configuredWidth)
            .setVideoHeight(configuredHeight)
            .setVideoFps(configuredFps)
            .setVideoStartBitrate(configuredBitrate)
            .setVideoCodec("H264")
            .setDataChannelEnabled(false)
            // Enable Bluetooth audio routing in the SDK.
            .setBluetoothEnabled(true)
            .setStunServerUri(stunServerUri)

        // Watchers use the custom source and render into the remote renderer, while publishers get
        // a local preview renderer, created on the spot when none is set.
        if (isWatcherMode) {
            builder.setVideoSource(io.antmedia.webrtcandroidframework.api.IWebRTCClient.StreamSource.CUSTOM)
            if (remoteVideoRenderer != null) {
                onLog("[WebRTC Client] Registered Remote Video Renderer SurfaceView: ${remoteVideoRenderer}")
                builder.addRemoteVideoRenderer(remoteVideoRenderer) ?: onLog("[WebRTC Client] WARNING: remoteVideoRenderer is NULL!")
            } else {
                onLog("[WebRTC Client] WARNING: remoteVideoRenderer is NULL!")
            }
        } else {
            builder.setLocalVideoRenderer(localVideoRenderer ?: SurfaceViewRenderer(activity))
            if (useCamera) {
                if (useFrontCamera) {
                    builder.setVideoSource(io.antmedia.webrtcandroidframework.api.IWebRTCClient.StreamSource.FRONT_CAMERA)
                } else {
                    builder.setVideoSource(io.antmedia.webrtcandroidframework.api.IWebRTCClient.StreamSource.REAR_CAMERA)
                }
            } else {
                builder.setVideoSource(io.antmedia.webrtcandroidframework.api.IWebRTCClient.StreamSource.CUSTOM)
            }
        }

        // Any failure below is logged and the state stays at the connecting snapshot; the client
        // may then remain null, which also lets a later start through.
        try {
            // Configure audio routing before building the client.
            try {
                // Only publishers change audio routing: on API 31 and later the first wired, USB,
                // SCO or BLE headset becomes the communication device, and the speakerphone is
                // then turned off.
                if (!isWatcherMode) {
                    val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                    if (audioManager != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            val headsetDevice = audioManager.availableCommunicationDevices.firstOrNull {
                                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                                || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                                || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                                || it.type == AudioDeviceInfo.TYPE_USB_HEADSET
                                || it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                            }
                            if (headsetDevice != null) {
                                audioManager.setCommunicationDevice(headsetDevice)
                                onLog("[WebRTC Audio] Routed communication device to: ${headsetDevice.productName}")
                            }
                        }
                        audioManager.isSpeakerphoneOn = false
                    }
                }
            } catch (e: Exception) {
                onLog("Failed to configure audio route: ${e.message}")
            }

            // Stats reports requested by pollWebRtcSenderStats come back through this callback to
            // the tracker's sender stats.
            antMediaClient = clientFactory(builder.config) { report -> cadenceTracker?.senderStatsTracker?.onStatsReport(report) }
            // Network monitoring starts only after a client exists, and stopTransport is what
            // unregisters it.
            registerNetworkRecoveryCallback()
            
            // Prefers to keep resolution and lower the frame rate under pressure, and caps bitrate
            // at the configured value; both are applied again when the peer connection and publish
            // start.
            antMediaClient?.setDegradationPreference(RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION)
            antMediaClient?.setVideoMaxBitrate(configuredBitrate)
            reportQualityTelemetry()
            cadenceTracker?.onPeriodicTick = { pollWebRtcSenderStats() }
            // No publish or play request is sent here; onWebSocketConnected issues it once the
            // socket is usable.
            onLog("[WebRTC Lifecycle] Client initialized; waiting for a writable WebSocket before issuing the request")
        } catch (e: Throwable) {
            onLog("ERROR starting WebRTC transport: ${e.message}")
        }
    }

    // Teardown order matters. The intentional flag and the claimed disconnect guard come first, so
    // callbacks that stopping triggers are ignored; stats are polled while the flags still allow
    // it; then the client is stopped, audio and the decoder are reset, and the "Disabled" snapshot
    // is published.
    fun stopTransport() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { stopTransport() }
            return
        }

        isIntentionalStop = true
        lastTransportStopUtc = Instant.now().toString()
        onLog("[WebRTC Reconnect] Intentional stop flag set; suppress reconnect enabled")
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
        startRequestIssued = false
        stopWarmupFrameTicker()
        disconnectHandledForTransport.set(true)
        unregisterNetworkRecoveryCallback()
        // Runs before the flags are cleared, so one final stats report is requested for the
        // tracker.
        pollWebRtcSenderStats()
        onLog("WEBRTC TRANSPORT STOPPING")
        // Play and publish both stop the same stream id; normally only one of the two flags is
        // set.
        if (isPlaying) {
            try {
                antMediaClient?.stop(sessionCode)
            } catch (e: Throwable) {
                onLog("[WebRTC Lifecycle] Warning stopping play transport: ${e.message}")
            }
            isPlaying = false
        }
        if (isPublishing) {
            try {
                antMediaClient?.stop(sessionCode)
            } catch (e: Throwable) {
                onLog("[WebRTC Lifecycle] Warning stopping publish transport: ${e.message}")
            }
            isPublishing = false
            // The final cadence report closes the publishing session.
            cadenceTracker?.stop()
            // Tracker and fallback timestamps are reset only when a publish was live, so the next
            // session starts with fresh mappings.
            cadenceTracker?.setPublisherActive(false)
            fallbackTimestampResolver.reset()
        }
        // Audio is returned to normal mode with the speaker and SCO off, whichever mode ran;
        // failures are ignored.
        try {
            val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (audioManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audioManager.clearCommunicationDevice()
                }
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = false
                @Suppress("DEPRECATION")
                if (audioManager.isBluetoothScoOn) {
                    audioManager.isBluetoothScoOn = false
                    audioManager.stopBluetoothSco()
                }
                audioManager.mode = AudioManager.MODE_NORMAL
            }
        } catch (e: Exception) {}
        // The decoder thread ends and releases its codec; the next compressed frame builds a new one.
        hevcDecoder?.stop()
        hevcDecoder = null
        antMediaClient = null
        // A "Disabled" snapshot makes isRunning false no matter what the flags hold.
        currentState = WebRtcTransportState(
            "Disabled",
            signalingUrl,
            sessionCode,
            "Not connected",
            "--",
            "--",
            "Off",
            0L,
            "--"
        )
        updateState(currentState)
        onLog("WEBRTC TRANSPORT STOPPED")
    }

    private fun updateState(state: WebRtcTransportState) {
        onStateChanged(state)
    }

    // onDisconnected, onWebSocketDisconnected and transport-type errors can all fire for one
    // failure; compareAndSet lets only the first through. An unexpected loss stops and drops the
    // client and schedules a full restart in 2 s; an intentional one only updates the state.
    private fun handleTransportDisconnected(source: String) {
        if (!disconnectHandledForTransport.compareAndSet(false, true)) return
        mainHandler.post {
            isPlaying = false
            isPublishing = false
            if (isIntentionalStop) {
                currentState = currentState.copy(
                    sessionStatus = "Disconnected",
                    peerStatus = "Disconnected",
                    liveStatus = "Off",
                    detail = "--",
                )
                updateState(currentState)
                onLog("[WebRTC Lifecycle] $source disconnected (intentional stop).")
            } else {
                currentState = currentState.copy(
                    sessionStatus = "Reconnecting",
                    peerStatus = "Disconnected",
                    liveStatus = "Reconnecting",
                    detail = "Connection lost ($source). Reconnecting...",
                )
                updateState(currentState)
                onLog("[WebRTC Lifecycle] $source disconnected unexpectedly. Scheduling reconnect in 2s...")

                // Fully destroy the old client before reconnecting
                try {
                    antMediaClient?.stop(sessionCode)
                } catch (_: Throwable) {}
                antMediaClient = null

                // Schedule auto-reconnect
                reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
                // The reconnect re-checks the intentional flag and the session at run time,
                // because stop may happen during the 2 s delay; it reuses the mode and camera
                // choices from the last start.
                reconnectRunnable = Runnable {
                    if (!isIntentionalStop && sessionCode.isNotBlank()) {
                        onLog("[WebRTC Reconnect] Attempting auto-reconnect for stream: $sessionCode")
                        // Cleared before starting again so a disconnect of the new connection is
                        // handled as well.
                        disconnectHandledForTransport.set(false)
                        startTransport(isWatcherMode, lastUseCamera, lastUseFrontCamera)
                    }
                }
                mainHandler.postDelayed(reconnectRunnable!!, 2000L)
            }
            // Logs for both branches, after the state update.
            observeSdkReconnect("$source disconnect")
        }
    }

    // Applies only to watchers that were not already stopping; stopTransport sets the intentional
    // flag, so a second terminal event returns early.
    private fun endWatcherPlaybackForTerminalStreamState(streamId: String, reason: String) {
        if (!isWatcherMode || isIntentionalStop) return

        onLog("[WebRTC Lifecycle] Watch'er playback ended for $streamId: $reason; cancelling recovery")
        stopTransport()
    }

    private fun createWebRTCListener(): DefaultWebRTCListener {
        return object : DefaultWebRTCListener() {
            /**
             * Runs on the main thread, and sends the request only when the transport is still
             * wanted, a client exists and a session is set.
             */
            override fun onWebSocketConnected() {
                super.onWebSocketConnected()
                mainHandler.post {
                    if (isIntentionalStop || antMediaClient == null || sessionCode.isEmpty()) {
                        onLog("[WebRTC Lifecycle] WebSocket start suppressed because transport is no longer active")
                        return@post
                    }

                    // A new connection re-arms disconnect handling for this client.
                    disconnectHandledForTransport.set(false)
                    if (startRequestIssued) {
                        onLog("[WebRTC Lifecycle] Duplicate WebSocket start callback suppressed")
                        return@post
                    }

                    startRequestIssued = true
                    try {
                        // A stored token selects the token-taking overload; the extra arguments
                        // are passed as null or empty.
                        if (isWatcherMode) {
                            onLog("Starting WebRTC Play (Watcher) after WebSocket connected: $sessionCode")
                            val token = mediaToken
                            if (!token.isNullOrBlank()) {
                                antMediaClient?.play(sessionCode, token, null, "", "", "")
                            } else {
                                antMediaClient?.play(sessionCode)
                            }
                            isPlaying = true
                        } else {
                            Log.i("NATIVE-PROOF", "[THRALLCAST] publish streamId=$sessionCode")
                            onLog("Starting WebRTC Publish (See'er) after WebSocket connected: $sessionCode")
                            val token = mediaToken
                            if (!token.isNullOrBlank()) {
                                antMediaClient?.publish(sessionCode, token, true, true, null, null, null, null)
                            } else {
                                antMediaClient?.publish(sessionCode)
                            }
                            isPublishing = true
                            // Warmup begins only once a publish request is out, and it stops
                            // itself when the first real frame arrives.
                            startWarmupFrameTicker()
                        }
                    } catch (e: Throwable) {
                        startRequestIssued = false
                        isPlaying = false
                        isPublishing = false
                        stopWarmupFrameTicker()
                        onLog("ERROR issuing WebRTC request after WebSocket connection: ${e.message}")
                    }
                }
            }

            /**
             * Both disconnect callbacks share one handler, and the guard makes the second a no-op.
             */
            override fun onDisconnected() {
                handleTransportDisconnected("WebSocket")
            }

            override fun onWebSocketDisconnected() {
                handleTransportDisconnected("WebSocket")
            }

            /**
             * The tracker and bitrate calls run outside the posted block, on the thread delivering
             * the callback; only the state update is moved to the main thread.
             */
            override fun onPublishStarted(streamId: String) {
                super.onPublishStarted(streamId)
                cadenceTracker?.setPublisherActive(true)
                antMediaClient?.setDegradationPreference(RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION)
                antMediaClient?.setVideoMaxBitrate(requestedBitrateKbps)
                mainHandler.post {
                    currentState = currentState.copy(
                        sessionStatus = "Connected",
                        peerStatus = "Connected",
                        liveStatus = "Live",
                        detail = "--"
                    )
                    updateState(currentState)
                    onLog("Publish started successfully for stream: $streamId")
                }
            }

            override fun onPublishAttempt(streamId: String) {
                super.onPublishAttempt(streamId)
                mainHandler.post {
                    currentState = currentState.copy(
                        sessionStatus = "Negotiating",
                        peerStatus = "Publish requested",
                        liveStatus = "Awaiting Ant Media acknowledgment"
                    )
                    updateState(currentState)
                    onLog("[WebRTC Lifecycle] Publish attempt sent for stream: $streamId")
                }
            }

            override fun onPeerConnectionCreated(streamId: String) {
                super.onPeerConnectionCreated(streamId)
                antMediaClient?.setDegradationPreference(RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION)
                antMediaClient?.setVideoMaxBitrate(requestedBitrateKbps)
                mainHandler.post {
                    currentState = currentState.copy(
                        sessionStatus = "Peer connection created"
                    )
                    updateState(currentState)
                    onLog("[WebRTC Lifecycle] Peer connection created for stream: $streamId")
                }
            }

            override fun onIceConnected(streamId: String) {
                super.onIceConnected(streamId)
                mainHandler.post {
                    currentState = currentState.copy(
                        iceStatus = "Connected"
                    )
                    updateState(currentState)
                    onLog("[WebRTC Lifecycle] ICE connected for stream: $streamId")
                }
            }

            override fun onIceDisconnected(streamId: String) {
                super.onIceDisconnected(streamId)
                mainHandler.post {
                    currentState = currentState.copy(
                        iceStatus = "Disconnected",
                        detail = "ICE media path disconnected"
                    )
                    updateState(currentState)
                    onLog("[WebRTC Lifecycle] ICE disconnected for stream: $streamId")
                    observeSdkReconnect("ICE disconnect")
                }
            }

            /**
             * Telemetry is refreshed from the client's stats collector without a codec; the
             * measured values given here are only logged.
             */
            override fun onBitrateMeasurement(streamId: String, targetBitrate: Int, videoBitrate: Int, audioBitrate: Int) {
                onLog("[WebRTC Quality] target=${targetBitrate}bps video=${videoBitrate}bps audio=${audioBitrate}bps")
                reportQualityTelemetry()
            }

            /**
             * The first stream info's codec is the only codec ever reported.
             */
            override fun onStreamInfoList(streamId: String, streamInfoList: java.util.ArrayList<StreamInfo>?) {
                reportQualityTelemetry(streamInfoList?.firstOrNull()?.codec)
            }

            /**
             * Only logs; the state snapshot and flags are left unchanged.
             */
            override fun onPublishFinished(streamId: String) {
                super.onPublishFinished(streamId)
                onLog("Publish finished for stream: $streamId")
            }

            override fun onPlayStarted(streamId: String) {
                super.onPlayStarted(streamId)
                mainHandler.post {
                    currentState = currentState.copy(
                        sessionStatus = "Connected",
                        peerStatus = "Connected",
                        liveStatus = "Live",
                        detail = "--"
                    )
                    updateState(currentState)
                    onLog("Play started successfully for stream: $streamId")
                }
            }

            /**
             * A finished play ends a watcher session through stopTransport instead of waiting for
             * a reconnect.
             */
            override fun onPlayFinished(streamId: String) {
                super.onPlayFinished(streamId)
                mainHandler.post {
                    onLog("Play finished for stream: $streamId")
                    endWatcherPlaybackForTerminalStreamState(
                        streamId,
                        "Ant Media reported play_finished"
                    )
                }
            }

            override fun noStreamExistsToPlay(streamId: String) {
                super.noStreamExistsToPlay(streamId)
                mainHandler.post {
                    currentState = currentState.copy(
                        detail = "No stream exists"
                    )
                    updateState(currentState)
                    onLog("No stream exists: $streamId")
                    endWatcherPlaybackForTerminalStreamState(
                        streamId,
                        "Ant Media reported no_stream_exist"
                    )
                }
            }

            /**
             * Descriptions containing any listed word, case-insensitively, count as transport
             * failures: "DTLS timeout" outside an intentional stop becomes "Reconnecting" and goes
             * through disconnect handling, while an unrelated description such as "bad request"
             * stays "Error" with the live status "Off" and no reconnect.
             */
            override fun onError(description: String?, streamId: String) {
                super.onError(description, streamId)
                mainHandler.post {
                    val isTransportEOF = description?.let {
                        listOf("WebSocket", "connection", "EOF", "DTLS", "publishTimeout").any { sub -> it.contains(sub, ignoreCase = true) }
                    } == true
                    val status = if (!isIntentionalStop && isTransportEOF) "Reconnecting" else "Error"
                    currentState = currentState.copy(
                        sessionStatus = status,
                        liveStatus = if (status == "Reconnecting") "Reconnecting" else "Off",
                        detail = description ?: "Unknown error"
                    )
                    updateState(currentState)
                    onLog("WebRTC Error: $description")
                    if (status == "Reconnecting") {
                        handleTransportDisconnected("WebRTC error: ${description ?: "unknown"}")
                    }
                }
            }

            /**
             * Only logs; the stream id collision leaves state and reconnect logic untouched.
             */
            override fun streamIdInUse(streamId: String) {
                super.streamIdInUse(streamId)
                onLog("Stream ID in use: $streamId")
            }
        }
    }
}
