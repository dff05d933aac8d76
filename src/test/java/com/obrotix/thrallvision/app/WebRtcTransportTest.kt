/*
 * Exercises MainActivity's WebRTC transport with the native client replaced by RecordingClient.
 * setUp installs a client factory and a shadow HEVC decoder that records each input's first byte.
 * Each RecordingClient logs the library calls it gets and samples the frames its custom capturer
 * emits. Tests start the transport through activity methods and buttons, then play the signalling
 * side by calling the newest client's webRTCListener directly. Glasses frames flow only after
 * simulated registration and a session are active. The diagnostics test also chains
 * VideoSourceDiagnostics into a DiagnosticVideoEncoder to check that the counters agree. tearDown
 * stops the transport, the cadence tracker and the wearables simulator before ending the app.
 */
package com.obrotix.thrallvision.app

import android.content.Context
import android.graphics.ImageFormat
import android.media.AudioManager
import android.media.Image
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Spinner
import com.meta.wearable.dat.core.WearablesSimulator
import com.meta.wearable.dat.core.types.RegistrationState
import com.obrotix.thrallvision.app.navigation.NavigationDestination
import com.obrotix.thrallvision.stubs.ShadowJniCommon
import com.obrotix.thrallvision.stubs.ThrallServer
import io.antmedia.webrtcandroidframework.api.IWebRTCClient.StreamSource
import io.antmedia.webrtcandroidframework.api.WebRTCClientConfig
import io.antmedia.webrtcandroidframework.core.CustomVideoCapturer
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.webrtc.CapturerObserver
import org.webrtc.EncodedImage
import org.webrtc.FrameCorrelationTracker
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport
import org.webrtc.RtpParameters
import org.webrtc.VideoCodecStatus
import org.webrtc.VideoEncoder
import org.webrtc.VideoFrame
import org.webrtc.VideoProcessor

/** What reached the capturer's observer: size, time and a few samples of the I420 planes. */
data class SentFrame(val width: Int, val height: Int, val timestampNs: Long, val y00: Int, val y10: Int, val y01: Int, val u: Int, val v: Int)

/**
 * Ant Media's client with its native start (init) left out: it records the calls the app makes
 * into the library, and its custom capturer hands frames to [observer] as the engine's video source would.
 */
class RecordingClient(config: WebRTCClientConfig, onStats: (RTCStatsReport) -> Unit) : DiagnosticWebRTCClient(config, onStats) {
    /**
     * Library calls in order, as short strings such as "publish seeer-1 <token>".
     */
    val calls = CopyOnWriteArrayList<String>()
    /**
     * One sample per frame the capturer produced, warm-up and real alike.
     */
    val frames = CopyOnWriteArrayList<SentFrame>()
    /**
     * Returned through onPeerConnectionStatsReady on each getStats.
     */
    var report: RTCStatsReport? = null
    /**
     * An optional next stage that gets every frame after it is sampled.
     */
    var observer: CapturerObserver? = null

    override fun init() {
        // Only a CUSTOM video source gets a capturer; camera sources leave videoCapturer unset.
        if (config.videoSource != StreamSource.CUSTOM) return
        videoCapturer = CustomVideoCapturer().apply {
            initialize(null, config.activity, object : CapturerObserver {
                override fun onCapturerStarted(success: Boolean) {}
                override fun onCapturerStopped() {}
                override fun onFrameCaptured(frame: VideoFrame) {
                    // toI420 lets any buffer type be sampled the same way; only the I420 copy is
                    // released after sampling, and the original frame goes on to observer.
                    val b = frame.buffer.toI420()!!
                    // The mask turns signed bytes into 0 to 255.
                    fun at(buf: ByteBuffer, i: Int) = buf.get(i).toInt() and 0xFF
                    // y00 is the first luma byte, y10 its right neighbour, and y01 the byte below
                    // it at offset strideY; u and v are the first chroma bytes.
                    frames += SentFrame(b.width, b.height, frame.timestampNs, at(b.dataY, 0), at(b.dataY, 1), at(b.dataY, b.strideY), at(b.dataU, 0), at(b.dataV, 0))
                    b.release()
                    observer?.onFrameCaptured(frame)
                }
            })
        }
    }

    override fun publish(streamId: String) { calls += "publish $streamId" }
    /**
     * The token-taking forms log the token, so tests compare it with the session's access token.
     */
    override fun publish(streamId: String, token: String?, video: Boolean, audio: Boolean, a: String?, b: String?, c: String?, d: String?) { calls += "publish $streamId $token" }
    override fun play(streamId: String) { calls += "play $streamId" }
    override fun play(streamId: String, token: String?, tracks: Array<String>?, a: String?, b: String?, c: String?) { calls += "play $streamId $token" }
    override fun stop(streamId: String) { calls += "stop $streamId" }
    /**
     * Feeds the canned report straight back, as a stats callback would.
     */
    override fun getStats(streamId: String) { calls += "getStats $streamId"; report?.let(::onPeerConnectionStatsReady) }
    override fun setVideoMaxBitrate(kbps: Int?) { calls += "maxBitrate $kbps" }
    override fun setDegradationPreference(preference: RtpParameters.DegradationPreference?) {}
}

/** A decoder whose output pictures are 4x2 with Y rows padded to a stride of 8, and planar chroma. */
@Implements(MediaCodec::class)
class ShadowPaddedOutputCodec : ShadowMediaCodec() {
    /**
     * Every output image is the same fixed 4x2 picture, whatever the index.
     */
    @Implementation protected fun getImage(input: Boolean, index: Int): Image = object : Image() {
        fun plane(stride: Int, vararg b: Int) = object : Image.Plane() {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer() = ByteBuffer.wrap(ByteArray(b.size) { b[it].toByte() })
        }
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = 4
        override fun getHeight() = 2
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        // Luma rows 1..4 and 5..8 are separated by four 9s of padding at stride 8; each chroma
        // plane holds one row of two samples.
        override fun getPlanes() = arrayOf(plane(8, 1, 2, 3, 4, 9, 9, 9, 9, 5, 6, 7, 8), plane(2, 20, 21), plane(2, 30, 31))
        override fun close() {}
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowJniCommon::class], instrumentedPackages = ["org.webrtc"])
class WebRtcTransportTest {
    private lateinit var server: ThrallServer
    private lateinit var activity: MainActivity
    /**
     * Every client the factory built, oldest first; the count shows how many times the transport
     * was rebuilt.
     */
    private val clients = CopyOnWriteArrayList<RecordingClient>()
    /**
     * Always the newest client, so after a rebuild the tests talk to the replacement.
     */
    private val client get() = clients.last()
    private val listener get() = client.config.webRTCListener
    /** The first byte of each compressed frame that reached the HEVC codec. */
    private val decoded = CopyOnWriteArrayList<Int>()

    @Before fun setUp() {
        server = prepareHost()
        saveSession(server)
        activity = launch().get()
        // Swapped in before any transport starts, so every client is a RecordingClient.
        activity.webrtcController.clientFactory = { config, onStats -> RecordingClient(config, onStats).also { clients += it } }
        // Each input's first byte is recorded, then the input is copied unchanged to the output;
        // the codec config is 64x64.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC, ShadowMediaCodec.CodecConfig(64, 64) { input, output ->
            decoded += input.get(input.position()).toInt()
            output.put(input)
        })
    }

    @After fun tearDown() {
        activity.webrtcController.stopTransport()
        activity.cadenceTracker.stop()
        WearablesSimulator.reset()
        endApp(server)
    }

    private fun log() = activity.logTextView.text.toString()
    private fun state() = activity.webrtcStateTextView.text.toString()
    private fun token() = activity.authenticatedAccessTokenOrNull()
    /**
     * One millisecond of clock, enough to run work already posted.
     */
    private fun idle() = idleFor(1)

    private fun click(label: String) {
        // Depth-first search for a Button with exactly this text, visible or not.
        fun find(v: View): Button? = (v as? Button)?.takeIf { it.text == label }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The !! fails the test when no such button exists.
        find(activity.window.decorView)!!.performClick()
        idle()
    }

    private fun glassesStreaming() {
        activity.ensureSdkInitialized()
        activity.startRegistration()
        // Connect Glasses works only after registration reaches REGISTERED.
        waitUntil { activity.latestRegistrationState == RegistrationState.REGISTERED }
        click("Connect Glasses")
        waitUntil { activity.activeSessionTextView.text == "Active Session: Yes" }
        click("Glasses camera: 15 s proof run")
        // At least two glasses frames have arrived.
        waitUntil { activity.frameCount >= 2 }
    }

    private fun publishing(stream: String) {
        activity.webrtcController.updateSessionCode(stream)
        activity.startAuthenticatedWebRtcTransport(asWearable = true, hasVideo = true, useFrontCamera = false)
        idle()
        // Plays the server opening the signalling socket, which triggers publish.
        listener.onWebSocketConnected()
        idle()
    }

    @Test fun seeerPublishesWarmupThenGlassesFramesAndStopResetsAudio() {
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Set to communication mode so Stop can be shown to restore it.
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        activity.webrtcController.updateSessionCode("seeer-1")
        activity.startAuthenticatedWebRtcTransport(asWearable = true, hasVideo = true, useFrontCamera = false)
        idle()
        val config = client.config
        assertEquals(StreamSource.CUSTOM, config.videoSource)
        // Wearable publishing: portrait 720x1280 at 24 fps, 4500 start bitrate, H264.
        assertEquals(listOf(720, 1280, 24, 4500, "H264"), listOf(config.videoWidth, config.videoHeight, config.videoFps, config.videoStartBitrate, config.videoCodec))
        assertEquals("stun:127.0.0.1:3478", config.stunServerUri)
        // The signalling URL is the test server's host and port plus /WebRTCApp/websocket.
        assertTrue(config.serverUrl, config.serverUrl.endsWith(server.baseUrl.substringAfter("://") + "/WebRTCApp/websocket"))
        assertTrue(state(), state().startsWith("WebRTC: WebRTC Active · Connecting"))

        listener.onWebSocketConnected()
        idle()
        // Once the socket is up, publish carries the session code and the current access token.
        assertEquals("publish seeer-1 ${token()}", client.calls.first { it.startsWith("publish") })
        waitUntil { client.frames.size >= 2 }
        // Before glasses frames arrive, the first warm-up frame is 720x1280 with luma 0x10 and
        // both chroma 0x80 everywhere sampled.
        assertEquals(SentFrame(720, 1280, client.frames[0].timestampNs, 0x10, 0x10, 0x10, 0x80, 0x80), client.frames[0])

        listener.onPublishStarted("seeer-1")
        idle()
        assertTrue(state(), state().contains("peer Connected · Live"))
        assertTrue(activity.operatorStatusTextView.text.contains(", LIVE"))

        glassesStreaming()
        // Real glasses frames are 504 wide.
        waitUntil { client.frames.count { it.width == 504 } >= 3 }
        val warmups = client.frames.count { it.width == 720 }
        idleFor(500)
        // Once three real frames are out, no further 720-wide warm-up frame may appear.
        assertEquals("warm-up ends with the first real frame", warmups, client.frames.count { it.width == 720 })
        val real = client.frames.filter { it.width == 504 && it.height == 896 }
        // In each real frame the right and lower neighbours of the first luma byte are each one
        // higher, and V is 128.
        real.forEach { assertEquals(listOf(it.y00 + 1, it.y00 + 1, 128), listOf(it.y10, it.y01, it.v)) }
        // Timestamps strictly increase from frame to frame.
        assertTrue(real.zipWithNext().all { (a, b) -> b.timestampNs > a.timestampNs })
        assertTrue(activity.webrtcController.realFramesWritten >= 3)

        click("Stop WebRTC")
        assertTrue(client.calls.contains("stop seeer-1"))
        assertTrue(state(), state().startsWith("WebRTC: Disabled"))
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        // realFramesWritten must stay fixed over the next 300 ms, so frames stop reaching WebRTC
        // after Stop.
        val written = activity.webrtcController.realFramesWritten
        idleFor(300)
        assertEquals("frames stop going to WebRTC", written, activity.webrtcController.realFramesWritten)

        // Not wearable and front camera: a new client takes the front camera in landscape 1280x720
        // at 30 fps.
        activity.startAuthenticatedWebRtcTransport(asWearable = false, hasVideo = true, useFrontCamera = true)
        idle()
        assertEquals(listOf(StreamSource.FRONT_CAMERA, 1280, 720, 30), client.config.run { listOf(videoSource, videoWidth, videoHeight, videoFps) })
    }

    @Test fun watcherPlaysIntoTheRemoteRendererAndStopsWhenTheStreamEnds() {
        // The signalling field starts out holding the saved webrtc_signaling_url preference.
        assertEquals(prefs().getString("webrtc_signaling_url", null), activity.signalingUrlEditText.text.toString())
        activity.signalingUrlEditText.setText("ws://127.0.0.1:9/LiveApp/websocket")
        val container = FrameLayout(activity)
        activity.attachRemoteVideoRenderer(container)
        activity.performWatcherJoin("seeer-2")
        idle()
        // The renderer the app placed in the container is the client's only remote renderer.
        assertEquals(listOf(container.getChildAt(0)), client.config.remoteVideoRenderers)
        // An edited signalling field overrides the derived URL.
        assertEquals("ws://127.0.0.1:9/LiveApp/websocket", client.config.serverUrl)
        listener.onWebSocketConnected()
        idle()
        // Exactly one play call, carrying the stream id and the access token.
        assertEquals("play seeer-2 ${token()}", client.calls.single { it.startsWith("play") })
        listener.onPlayStarted("seeer-2")
        idle()
        assertTrue(state(), state().contains("Live"))
        assertFalse("a Watch'er is not transmitting", activity.operatorStatusTextView.text.contains(", LIVE"))
        // Finished playback stops the stream and disables the transport.
        listener.onPlayFinished("seeer-2")
        idle()
        assertTrue(client.calls.contains("stop seeer-2"))
        assertTrue(state(), state().startsWith("WebRTC: Disabled"))

        activity.performWatcherJoin("seeer-3")
        idle()
        // No stream to play: 2.5 s later there is still only the second client and no retry.
        listener.noStreamExistsToPlay("seeer-3")
        idleFor(2_500)
        assertEquals(2, clients.size)
        assertTrue(state(), state().startsWith("WebRTC: Disabled"))
    }

    @Test fun droppedSocketOrTransportErrorRebuildsTheClientAfterTwoSeconds() {
        publishing("seeer-4")
        // A dropped socket stops the stream and shows Reconnecting.
        listener.onWebSocketDisconnected()
        idle()
        assertTrue(state(), state().contains("Reconnecting"))
        assertTrue(clients[0].calls.contains("stop seeer-4"))
        // The rebuild waits two seconds: one client at 1.75 s and two by 2.25 s.
        idleFor(1_750)
        assertEquals(1, clients.size)
        idleFor(500)
        assertEquals(2, clients.size)
        listener.onWebSocketConnected()
        idle()
        // The rebuilt client publishes again with the same stream and token.
        assertTrue(client.calls.contains("publish seeer-4 ${token()}"))

        // This error rebuilds the client after two seconds, making three.
        listener.onError("DTLS handshake failed", "seeer-4")
        idleFor(2_250)
        assertEquals(3, clients.size)
        // This error brings no rebuild; the count stays at three and the state reads Error · ICE.
        listener.onError("Invalid SDP", "seeer-4")
        idleFor(2_250)
        assertEquals(3, clients.size)
        assertTrue(state(), state().contains("Error · ICE"))

        click("Stop WebRTC")
        listener.onWebSocketDisconnected()
        idleFor(2_250)
        // After Stop, a socket drop must not schedule the delayed rebuild.
        assertEquals("no rebuild after an intentional stop", 3, clients.size)
    }

    @Test fun cadenceReportsEachSecondAndAtStopWithSenderStatsAndPipelineCounters() {
        val outputs = CopyOnWriteArrayList<Long>()
        // A minimal encoder that turns each frame into a one-byte image whose capture time is the
        // frame's timestamp; DiagnosticVideoEncoder wraps it to count requests and outputs.
        val encoder = DiagnosticVideoEncoder(object : VideoEncoder {
            private var callback: VideoEncoder.Callback? = null
            override fun initEncode(settings: VideoEncoder.Settings, callback: VideoEncoder.Callback) = VideoCodecStatus.OK.also { this.callback = callback }
            override fun release() = VideoCodecStatus.OK
            override fun encode(frame: VideoFrame, info: VideoEncoder.EncodeInfo): VideoCodecStatus {
                callback!!.onEncodedFrame(EncodedImage.builder().setBuffer(ByteBuffer.allocate(1), null)
                    .setCaptureTimeNs(frame.timestampNs).createEncodedImage(), VideoEncoder.CodecSpecificInfo())
                return VideoCodecStatus.OK
            }
            override fun setRateAllocation(allocation: VideoEncoder.BitrateAllocation, framerate: Int) = VideoCodecStatus.OK
            override fun getScalingSettings() = VideoEncoder.ScalingSettings.OFF
            override fun getImplementationName() = "recording"
        })
        // 504x896 at 24 fps; the callback records each output's capture time.
        encoder.initEncode(VideoEncoder.Settings(1, 504, 896, 0, 24, 1, true)) { image, _ -> outputs += image.captureTimeNs }
        // As the engine would: the source's adapter passes every other frame on, re-timed, to the encoder.
        VideoSourceDiagnostics.setSink { encoder.encode(it, VideoEncoder.EncodeInfo(arrayOf(EncodedImage.FrameType.VideoFrameDelta))) }
        var offered = 0
        publishing("seeer-5")
        client.observer = object : CapturerObserver {
            override fun onCapturerStarted(success: Boolean) {}
            override fun onCapturerStopped() {}
            override fun onFrameCaptured(frame: VideoFrame) {
                if (frame.buffer.width != 504) return
                val w = frame.buffer.width; val h = frame.buffer.height
                VideoSourceDiagnostics.onFrameCaptured(frame,
                    VideoProcessor.FrameAdaptationParameters(0, 0, w, h, w, h, frame.timestampNs + 7_000_000, offered++ % 2 == 1))
            }
        }
        activity.cadenceTracker.start("seeer-5")
        listener.onPublishStarted("seeer-5")
        // Canned stats: outbound video counts, remote loss and a round trip of 0.0345 s, which the
        // log shows as 34.5 ms, and a nominated pair pointing at local candidate L1.
        client.report = RTCStatsReport(0, mapOf(
            "out" to RTCStats(0, "outbound-rtp", "out", mapOf("kind" to "video", "framesEncoded" to 120L, "framesSent" to 118L,
                "targetBitrate" to 2_500_000.0, "qualityLimitationReason" to "bandwidth", "encoderImplementation" to "MediaCodec")),
            "rin" to RTCStats(0, "remote-inbound-rtp", "rin", mapOf("kind" to "video", "packetsLost" to 3, "roundTripTime" to 0.0345)),
            "pair" to RTCStats(0, "candidate-pair", "pair", mapOf("nominated" to true, "availableOutgoingBitrate" to 3_000_000.0, "localCandidateId" to "L1")),
            "L1" to RTCStats(0, "local-candidate", "L1", mapOf("candidateType" to "host", "protocol" to "udp"))))
        glassesStreaming()
        // Waits for both the per-second sender line and the hardware encoder counters.
        waitUntil { log().contains("[WEBRTC_SENDER_1S]") && log().contains("hwEnc: req=") }
        assertTrue(log().lines().any { it.startsWith("[LIVE_CADENCE_1S]") && it.contains("PUB:ACTIVE") && Regex("WEBRTC: tot=[1-9]").containsMatchIn(it) })
        assertTrue(log().lines().any { it.contains("[WEBRTC_SENDER_1S]") && it.contains("fEnc=120") && it.contains("rtt=34.5 ms") && it.contains("vSrc: off=") })
        assertTrue(client.calls.contains("getStats seeer-5"))
        val snapshot = activity.cadenceTracker.senderStatsTracker.getCurrentSnapshot()!!
        // The snapshot joins values across entries: encoded frames from outbound, loss from
        // remote-inbound, and type and protocol through the pair's localCandidateId.
        assertEquals(listOf(120L, 3L, "host", "udp", 3_000_000.0), listOf(snapshot.framesEncoded, snapshot.packetsLost, snapshot.localCandidateType, snapshot.localProtocol, snapshot.availableOutgoingBitrateBps))

        click("Stop WebRTC")
        val source = VideoSourceDiagnostics.getLatestDiagnostics()
        val encoded = HardwareVideoEncoderDiagnostics.getLatestDiagnostics()
        assertTrue(source.sourceFramesPassedAdapter >= 1 && source.sourceFramesDroppedByAdapter >= 1)
        // Every frame passed by the adapter produced exactly one encoded output.
        assertEquals(source.sourceFramesPassedAdapter, encoded.encodedImageOutputCount)
        // Removing the 7 ms shift finds the first frame's record: passed, request 1, output 1.
        val record = FrameCorrelationTracker.lookupByCaptureTimeNs(outputs.first() - 7_000_000)!!
        assertTrue(record.passedAdapter && record.encoderRequestIndex == 1L && record.encodedOutputIndex == 1L)
        // The final report must include the session, the encoder totals and the dominant
        // limitation reason.
        listOf("Session: seeer-5", "framesEncoded: 120", "dominant qualityLimitationReason: bandwidth",
            "sourceFramesPassedAdapter: ${source.sourceFramesPassedAdapter}", "totalEncodeRequests: ${encoded.totalEncodeRequests}",
            "encodedImageOutputCount: ${encoded.encodedImageOutputCount}")
            .forEach { assertTrue(it, log().contains("[LIVE_CADENCE_FINAL] $it")) }
    }

    @Test fun probesActOnTheNextGlassesFrameAndSinksLogOrAdaptFrames() {
        click("Probe: frame sample")
        // Before any glasses preview, the sample probe is refused with the reason logged.
        assertTrue(log().contains("WEBRTC REAL FRAME SAMPLE PROBE BLOCKED reason=no-active-preview"))
        glassesStreaming()
        // The metadata sink has logged the first frame.
        assertTrue(log().contains("[METADATA-SINK] frame count=1 "))
        listOf("frame sample" to "SAMPLE PROBE COMPLETE testsRun=1 captures=1", "full digest" to "FULL DIGEST PROBE COMPLETE testsRun=1 captures=1",
            "copy and drop" to "COPY DROP PROBE COMPLETE", "payload packet drop" to "PAYLOAD PACKET DROP PROBE COMPLETE testsRun=1 packetsCreated=1",
            "payload queue drain" to "PAYLOAD QUEUE DRAIN PROBE COMPLETE testsRun=1 packetsCreated=1 packetsEnqueued=1 packetsDrained=1")
            .forEach { (button, done) ->
                click("Probe: $button")
                // Each probe acts on the next glasses frame and logs a COMPLETE line with its
                // counters.
                waitUntil { log().contains("WEBRTC REAL FRAME $done") }
            }
        // The captured sample is 32 bytes from a 504x896 YUV frame.
        assertTrue(log().contains("SAMPLE PROBE CAPTURED frameIndex=") && log().contains("width=504 height=896 format=YUV sampleByteCount=32"))

        activity.onNavigate(NavigationDestination.DIAGNOSTICS)
        // The spinner sits beside the state text on the diagnostics page; choosing its second
        // entry runs the real-frame proof.
        val spinner = activity.webrtcStateTextView.let { it.parent as ViewGroup }.let { g -> (0 until g.childCount).map(g::getChildAt).first { it is Spinner } as Spinner }
        spinner.setSelection(1)
        idle()
        waitUntil { log().contains("[WEBRTC-REAL-FRAME-PROOF] PASS") }
        // The proof reports the frame as I420.
        assertTrue(log().contains("width=504 height=896 format=I420"))
    }

    @Test fun compressedFramesReachTheDecoderInOrderAndStopEndsIt() {
        publishing("seeer-6")
        (0..4).forEach {
            // Five frames, the first flagged as codec config, each with its index as the first
            // payload byte.
            activity.webrtcController.submitRealFrame(ThrallVisionFrame(it * 1000L, 64, 64, "HEVC", 4, it, 0L, true, byteArrayOf(it.toByte(), 0, 0, 1),
                metadata = if (it == 0) mapOf("isCodecConfig" to "true") else emptyMap()))
        }
        waitUntil { decoded.size >= 5 }
        // The decoder received the frames in submit order.
        assertEquals(listOf(0, 1, 2, 3, 4), decoded)
        click("Stop WebRTC")
        // Stop must end the decoder's thread, found by scanning every live thread's stack for a
        // class ending in $HevcDecoder.
        assertFalse("the decoder thread has ended", Thread.getAllStackTraces().values.any { s -> s.any { it.className.endsWith("\$HevcDecoder") } })
    }

    @Test @Config(shadows = [ShadowPaddedOutputCodec::class])
    fun hevcDecoderFeedsPushedFramesAndLeavesOutRowPadding() {
        val frames = CopyOnWriteArrayList<List<Byte>>()
        // The callback gets the decoded picture as NV21 bytes.
        val decoder = HevcDecoder(4, 2) { nv21, _, _, _ -> frames += nv21.toList() }
        decoder.start()
        decoder.pushFrame(byteArrayOf(0, 0, 1), 0L)
        waitUntil { frames.isNotEmpty() }
        decoder.stop()
        // The 9s of padding are left out: 8 luma bytes, then V and U interleaved, 30,20 for the
        // first pair and 31,21 for the second.
        assertEquals(listOf<Byte>(1, 2, 3, 4, 5, 6, 7, 8, 30, 20, 31, 21), frames[0])
    }
}
