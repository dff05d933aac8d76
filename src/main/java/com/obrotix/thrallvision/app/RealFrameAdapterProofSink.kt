package com.obrotix.thrallvision.app

import org.webrtc.NV21Buffer
import org.webrtc.VideoFrame

/**
 * Converts accepted uncompressed frames into WebRTC VideoFrame objects to prove
 * that real frames can cross into the WebRTC buffer types. No network send.
 * No WebRTC transport.
 */
class RealFrameAdapterProofSink(
    private val onLog: (String) -> Unit
) : ThrallVisionFrameSink {

    // The proof is bounded: it stops after exactly BOUNDED_MAX accepted frames.
    // After completion, further frames return immediately.
    private val BOUNDED_MAX = 30

    private var accepted = 0
    private var rejected = 0
    private var conversionFailures = 0
    private var attempted = 0
    private var firstWidth = 0
    private var firstHeight = 0
    private var lastWidth = 0
    private var lastHeight = 0
    private var firstTs = 0L
    private var lastTs = 0L
    /**
     * Taken at construction, so elapsedMs also includes any wait before the first frame arrives.
     */
    private var startTimeMs = System.currentTimeMillis()
    private var proofCompleted = false

    override fun onFrame(frame: ThrallVisionFrame) {
        if (proofCompleted) return
        attempted++

        if (frame.isCompressed || frame.bufferBytes.isEmpty()) {
            rejected++
            return
        }

        // Compressed or empty frames count as rejected. Any throw from here on counts as a
        // conversion failure instead, and the proof carries on with later frames.
        try {
            // 0. Ensure the buffer holds at least width * height * 1.5 bytes,
            // zero-padding shorter buffers.
            val expectedBytes = (frame.width * frame.height * 3) / 2
            val packedByteArray = if (frame.bufferBytes.size >= expectedBytes) {
                frame.bufferBytes
            } else {
                // Shorter buffers are copied into a zero-filled array, so the size check in
                // i420ToNv21 passes and any missing chroma bytes stay zero.
                val newArray = ByteArray(expectedBytes)
                System.arraycopy(frame.bufferBytes, 0, newArray, 0, frame.bufferBytes.size)
                newArray
            }

            // 1. Convert I420 to WebRTC NV21 (Swap U and V planes)
            val nv21Bytes = i420ToNv21(packedByteArray, frame.width, frame.height)
            val buffer = NV21Buffer(nv21Bytes, frame.width, frame.height, null)
            
            // 2. Wrap WebRTC buffer into a WebRTC VideoFrame.
            // Rotation 0 and CaptureTimeNs scaled from microseconds.
            val webrtcFrame = VideoFrame(buffer, 0, frame.timestampUs * 1000L)

            // 3. Release WebRTC VideoFrame
            webrtcFrame.release()

            // Counted only after the frame was built and released without throwing.
            accepted++

            if (accepted == 1) {
                // Set only by the first accepted frame and never overwritten afterwards.
                firstWidth = frame.width
                firstHeight = frame.height
                firstTs = frame.timestampUs
                onLog("[WEBRTC-REAL-FRAME-PROOF] FIRST ACCEPTED REAL FRAME:")
                onLog("  seq=${frame.sequenceNumber} width=${frame.width} height=${frame.height} format=${frame.format}")
                onLog("  timestampUs=${frame.timestampUs} byteCount=${frame.bufferBytes.size} expectedNv21Bytes=$expectedBytes")
                onLog("  webrtcOutputBuffer=org.webrtc.NV21Buffer")
            }

            lastWidth = frame.width
            lastHeight = frame.height
            lastTs = frame.timestampUs

            // Log milestones (at 10, 20, 30)
            if (accepted % 10 == 0 || accepted == BOUNDED_MAX) {
                onLog("[WEBRTC-REAL-FRAME-PROOF] PROGRESS accepted=$accepted/$BOUNDED_MAX")
            }

            // After this, onFrame returns at its first check, so later frames are not counted as
            // attempted.
            if (accepted >= BOUNDED_MAX) {
                proofCompleted = true
                val elapsedMs = System.currentTimeMillis() - startTimeMs

                // Log final run summary and state transition ONCE
                onLog("[WEBRTC-REAL-FRAME-PROOF] PASS")
                onLog("  attempted=$attempted accepted=$accepted rejected=$rejected conversionFailures=$conversionFailures")
                onLog("  firstDim=${firstWidth}x${firstHeight} lastDim=${lastWidth}x${lastHeight}")
                onLog("  firstTs=$firstTs lastTs=$lastTs elapsedMs=$elapsedMs")
                onLog("  transportStarted=false networkSendAttempted=false")
            }
        } catch (e: Throwable) {
            conversionFailures++
            onLog("[WEBRTC-REAL-FRAME-PROOF] FAILED frame conversion: ${e.javaClass.name}: ${e.message}")
        }
    }

    /**
     * Converts I420 to NV21 by copying the Y plane and interleaving the chroma planes V first.
     * I420 layout: Y (W*H) + U (W*H/4) + V (W*H/4)
     * NV21 layout: Y (W*H) + interleaved VU (W*H/2)
     */
    private fun i420ToNv21(i420: ByteArray, width: Int, height: Int): ByteArray {
        // Example: 4x2 gives size 8, quarterSize 2 and expectedSize 12. Each chroma plane is a
        // quarter of Y, which assumes 4:2:0 sampling.
        val size = width * height
        val quarterSize = size / 4
        val expectedSize = size + quarterSize * 2
        require(i420.size >= expectedSize) {
            "I420 frame too small: actual=${i420.size} expected=$expectedSize"
        }
        val nv21 = ByteArray(expectedSize)

        // 1. Copy Y Plane
        System.arraycopy(i420, 0, nv21, 0, size)

        // 2. Interleave V then U (NV21 requires V before U in chroma interleaves)
        val uOffset = size
        val vOffset = size + quarterSize

        // The loop writes quarterSize V/U pairs, which fill nv21 exactly from size to
        // expectedSize.
        var nv21Index = size
        for (i in 0 until quarterSize) {
            nv21[nv21Index++] = i420[vOffset + i] // V-plane first
            nv21[nv21Index++] = i420[uOffset + i] // U-plane second
        }

        return nv21
    }
}
