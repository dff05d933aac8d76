/*
 * Runs five one-shot diagnostic probes, each on the bytes of a single incoming frame. Each run
 * method checks the probe's enabled flag and the injected isStreamActive check, then bumps that
 * probe's testsRun counter and sets its armed flag. The next onFrame call clears the flag and does
 * the probe's work: hash a short sample, digest the whole buffer, copy it, wrap it in a packet, or
 * pass a packet through a one-slot queue. Results go into public per-probe counters and last-value
 * fields, and every step is reported both through onLog and through Android Log under the
 * NATIVE-PROOF tag.
 */
package com.obrotix.thrallvision.app

import android.util.Log
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue

/**
 * WebRTC local frame probes.
 * Each probe is armed by its run method and does its work once, on the next frame passed to onFrame.
 *
 * Constructor receives onLog callback and isStreamActive() check.
 */
class StreamDiagnosticsProbes(
    private val onLog: (String) -> Unit,
    private val isStreamActive: () -> Boolean
) {
    // ── Probe 1: Sample + hash ─────────────────────────────────────────────────
    var webrtcRealFrameSampleProbeEnabled = true
    /**
     * Counts successful arms, not completed captures. It rises in the run method before any frame
     * arrives, so tapping twice before a frame gives testsRun=2 and captures=1.
     */
    var webrtcRealFrameSampleProbeTestsRun = 0
    /**
     * Incremented only on the success path in onFrame, after all last-value fields for this probe
     * are written.
     */
    var webrtcRealFrameSampleProbeCaptures = 0
    /**
     * Incremented only when the outer try in onFrame throws. A digest failure inside the inner try
     * produces the "error-hash" text instead and still counts as a capture.
     */
    var webrtcRealFrameSampleProbeErrors = 0
    /**
     * Set by runWebRtcRealFrameSampleProbe and cleared by onFrame before any work, so the probe
     * fires on exactly one frame per arm.
     */
    var webrtcRealFrameSampleProbeArmed = false
    /**
     * Holds "HEVC" when the last captured frame had isCompressed set and "YUV" otherwise, and
     * "N/A" before the first capture.
     */
    var webrtcRealFrameSampleProbeLastFormat = "N/A"
    var webrtcRealFrameSampleProbeLastWidth = 0
    var webrtcRealFrameSampleProbeLastHeight = 0
    /**
     * Never above 32. A shorter buffer yields its full length, for example 20 for a 20-byte buffer
     * and 0 for an empty one.
     */
    var webrtcRealFrameSampleProbeLastSampleByteCount = 0
    var webrtcRealFrameSampleProbeLastBufferSize = 0
    /**
     * A 64-character lowercase hex SHA-256 of the sample (32 digest bytes times two digits), or
     * "error-hash" if the digest could not be computed.
     */
    var webrtcRealFrameSampleProbeLastSampleHash = "N/A"

    // ── Probe 2: Full digest ────────────────────────────────────────────────────
    var webrtcRealFrameFullDigestProbeEnabled = true
    /**
     * Counts arms of the full-digest probe, with the same arm-versus-capture rule as the sample
     * probe.
     */
    var webrtcRealFrameFullDigestProbeTestsRun = 0
    var webrtcRealFrameFullDigestProbeCaptures = 0
    var webrtcRealFrameFullDigestProbeErrors = 0
    var webrtcRealFrameFullDigestProbeArmed = false
    var webrtcRealFrameFullDigestProbeLastFormat = "N/A"
    var webrtcRealFrameFullDigestProbeLastWidth = 0
    var webrtcRealFrameFullDigestProbeLastHeight = 0
    var webrtcRealFrameFullDigestProbeLastBufferSize = 0
    /**
     * A 64-character hex SHA-256 of the entire frame.bufferBytes array, or "error-digest" when
     * hashing failed inside the inner try.
     */
    var webrtcRealFrameFullDigestProbeLastDigest = "N/A"
    /**
     * Wall-clock milliseconds around digest creation and hex formatting. A fast hash can show 0
     * because currentTimeMillis has millisecond resolution.
     */
    var webrtcRealFrameFullDigestProbeLastElapsedMs = 0L

    // ── Probe 3: Copy + drop ────────────────────────────────────────────────────
    var webrtcRealFrameCopyDropProbeEnabled = true
    var webrtcRealFrameCopyDropProbeTestsRun = 0
    /**
     * Incremented once the copy and its digest succeed. drops follows right after, so on success
     * the two rise together.
     */
    var webrtcRealFrameCopyDropProbeCopies = 0
    /**
     * Counted after the copied array has been overwritten with zeros.
     */
    var webrtcRealFrameCopyDropProbeDrops = 0
    var webrtcRealFrameCopyDropProbeRetainedBytes = 0
    var webrtcRealFrameCopyDropProbeErrors = 0
    var webrtcRealFrameCopyDropProbeArmed = false
    var webrtcRealFrameCopyDropProbeLastFormat = "N/A"
    var webrtcRealFrameCopyDropProbeLastWidth = 0
    var webrtcRealFrameCopyDropProbeLastHeight = 0
    var webrtcRealFrameCopyDropProbeLastSourceBufferSize = 0
    var webrtcRealFrameCopyDropProbeLastCopiedByteCount = 0
    var webrtcRealFrameCopyDropProbeLastDigest = "N/A"
    /**
     * Covers only allocating the array and System.arraycopy, measured from copyStartMs.
     */
    var webrtcRealFrameCopyDropProbeLastCopyElapsedMs = 0L
    /**
     * Measured from the same copyStartMs, so it includes the copy time plus the SHA-256 of the
     * copy. It is always at least LastCopyElapsedMs.
     */
    var webrtcRealFrameCopyDropProbeLastTotalElapsedMs = 0L

    // ── Probe 4: Payload packet + zero + drop ──────────────────────────────────
    var webrtcRealFramePayloadPacketDropProbeEnabled = true
    var webrtcRealFramePayloadPacketDropProbeTestsRun = 0
    /**
     * Incremented right after the packet constructor returns, before the digest, so a later
     * exception can leave this above payloadsZeroed and packetsDropped.
     */
    var webrtcRealFramePayloadPacketDropProbePacketsCreated = 0
    var webrtcRealFramePayloadPacketDropProbePayloadsZeroed = 0
    var webrtcRealFramePayloadPacketDropProbePacketsDropped = 0
    var webrtcRealFramePayloadPacketDropProbeRetainedPayloadBytes = 0
    var webrtcRealFramePayloadPacketDropProbeRetainedPacket = false
    var webrtcRealFramePayloadPacketDropProbeErrors = 0
    var webrtcRealFramePayloadPacketDropProbeArmed = false
    var webrtcRealFramePayloadPacketDropProbeLastFormat = "N/A"
    var webrtcRealFramePayloadPacketDropProbeLastWidth = 0
    var webrtcRealFramePayloadPacketDropProbeLastHeight = 0
    var webrtcRealFramePayloadPacketDropProbeLastSourceBufferSize = 0
    var webrtcRealFramePayloadPacketDropProbeLastPayloadByteCount = 0
    var webrtcRealFramePayloadPacketDropProbeLastDigest = "N/A"
    /**
     * Time to allocate and fill the payload copy only.
     */
    var webrtcRealFramePayloadPacketDropProbeLastCopyElapsedMs = 0L
    /**
     * Time around the WebRtcLocalDropProbePacket constructor call alone, excluding the copy and
     * digest.
     */
    var webrtcRealFramePayloadPacketDropProbeLastPacketCreateElapsedMs = 0L
    /**
     * From copyStartMs through the digest, so it spans the copy, packet construction and hashing.
     */
    var webrtcRealFramePayloadPacketDropProbeLastTotalElapsedMs = 0L

    // ── Probe 5: Queue enqueue + drain + drop ──────────────────────────────────
    var webrtcRealFramePayloadQueueDrainProbeEnabled = true
    var webrtcRealFramePayloadQueueDrainProbeTestsRun = 0
    /**
     * Incremented after the packet is built. If a later step throws, this counter can end up ahead
     * of enqueued, drained, zeroed and dropped.
     */
    var webrtcRealFramePayloadQueueDrainProbePacketsCreated = 0
    var webrtcRealFramePayloadQueueDrainProbePacketsEnqueued = 0
    var webrtcRealFramePayloadQueueDrainProbePacketsDrained = 0
    var webrtcRealFramePayloadQueueDrainProbePayloadsZeroed = 0
    var webrtcRealFramePayloadQueueDrainProbePacketsDropped = 0
    var webrtcRealFramePayloadQueueDrainProbeRetainedQueueDepth = 0
    var webrtcRealFramePayloadQueueDrainProbeRetainedPayloadBytes = 0
    var webrtcRealFramePayloadQueueDrainProbeRetainedPacket = false
    var webrtcRealFramePayloadQueueDrainProbeErrors = 0
    var webrtcRealFramePayloadQueueDrainProbeArmed = false
    var webrtcRealFramePayloadQueueDrainProbeLastFormat = "N/A"
    var webrtcRealFramePayloadQueueDrainProbeLastWidth = 0
    var webrtcRealFramePayloadQueueDrainProbeLastHeight = 0
    var webrtcRealFramePayloadQueueDrainProbeLastSourceBufferSize = 0
    var webrtcRealFramePayloadQueueDrainProbeLastPayloadByteCount = 0
    var webrtcRealFramePayloadQueueDrainProbeLastDigest = "N/A"
    var webrtcRealFramePayloadQueueDrainProbeLastCopyElapsedMs = 0L
    var webrtcRealFramePayloadQueueDrainProbeLastPacketCreateElapsedMs = 0L
    /**
     * Read from queue.size right after put. With capacity 1 and an empty queue before the probe,
     * this reads 1.
     */
    var webrtcRealFramePayloadQueueDrainProbeLastQueueDepthAfterEnqueue = 0
    /**
     * Read right after poll, before clear. It is 0 when poll took the only element.
     */
    var webrtcRealFramePayloadQueueDrainProbeLastQueueDepthAfterDrain = 0

    // ── Local queue drain probe queue ──────────────────────────────────────────
    val webrtcLocalQueueDrainProbeQueue = LinkedBlockingQueue<WebRtcLocalQueueDrainProbePacket>(1)

    // ── Frame hook ──────────────────────────────────────────────────────────────
    // Check each probe's armed flag and perform the appropriate work.
    fun onFrame(frame: ThrallVisionFrame) {

            // The five armed checks run in fixed order within one call, so probes armed together
            // all see the same frame. Each has its own try, so an exception counts against only
            // that probe.
            if (webrtcRealFrameSampleProbeArmed) {
                // Cleared before the work rather than after, so the probe stays disarmed even when
                // the work below throws and cannot refire on the next frame.
                webrtcRealFrameSampleProbeArmed = false
                try {
                    // minOf keeps the copy within the array for buffers shorter than 32 bytes. An
                    // empty buffer still yields an empty sample whose hash is computed.
                    val sampleByteCount = minOf(32, frame.bufferBytes.size)
                    val sample = ByteArray(sampleByteCount)
                    System.arraycopy(frame.bufferBytes, 0, sample, 0, sampleByteCount)
                    // The inner try turns a digest failure into the marker string rather than an
                    // error count, so the capture path continues.
                    val sampleHash = try {
                        val digest = MessageDigest.getInstance("SHA-256")
                        // Each byte is formatted as two lowercase hex digits. For a Byte argument,
                        // Java's formatter adds 256 to negative values, so -1 becomes "ff", not a
                        // sign-extended value.
                        digest.digest(sample).joinToString("") { "%02x".format(it) }
                    } catch (_: Exception) { "error-hash" }
                    webrtcRealFrameSampleProbeLastWidth = frame.width
                    webrtcRealFrameSampleProbeLastHeight = frame.height
                    // Format is inferred only from isCompressed. Any uncompressed frame is
                    // labelled YUV.
                    webrtcRealFrameSampleProbeLastFormat = if (frame.isCompressed) "HEVC" else "YUV"
                    webrtcRealFrameSampleProbeLastBufferSize = frame.bufferSize
                    webrtcRealFrameSampleProbeLastSampleByteCount = sampleByteCount
                    webrtcRealFrameSampleProbeLastSampleHash = sampleHash
                    // The counter is bumped before the CAPTURED log is built, so logged totals
                    // include this capture.
                    webrtcRealFrameSampleProbeCaptures++
                    val cap = "WEBRTC REAL FRAME SAMPLE PROBE CAPTURED frameIndex=${frame.sequenceNumber} width=${frame.width} height=${frame.height} format=${if (frame.isCompressed) "HEVC" else "YUV"} sampleByteCount=$sampleByteCount frameBufferSize=${frame.bufferSize} sampleHash=$sampleHash"
                    // Every message goes to both sinks: the onLog callback supplied by the owner,
                    // and Android Log at info level.
                    onLog(cap); Log.i("NATIVE-PROOF", cap)
                    // The COMPLETE line repeats the cumulative counters for this probe, not values
                    // for this frame alone.
                    val done = "WEBRTC REAL FRAME SAMPLE PROBE COMPLETE testsRun=$webrtcRealFrameSampleProbeTestsRun captures=$webrtcRealFrameSampleProbeCaptures errors=$webrtcRealFrameSampleProbeErrors"
                    onLog(done); Log.i("NATIVE-PROOF", done)
                } catch (e: Exception) {
                    // Reached for failures outside the inner hash try, such as arraycopy or a
                    // property access on frame throwing.
                    webrtcRealFrameSampleProbeErrors++
                    val err = "WEBRTC REAL FRAME SAMPLE PROBE ERROR: ${e.message}"
                    onLog(err); Log.e("NATIVE-PROOF", err, e)
                    // Emitted on failure too, so each arm produces exactly one COMPLETE line
                    // whether or not it succeeded.
                    val done = "WEBRTC REAL FRAME SAMPLE PROBE COMPLETE testsRun=$webrtcRealFrameSampleProbeTestsRun captures=$webrtcRealFrameSampleProbeCaptures errors=$webrtcRealFrameSampleProbeErrors"
                    onLog(done); Log.i("NATIVE-PROOF", done)
                }
            }

            // The full-digest probe hashes the whole frame instead of a 32-byte prefix, and times
            // the hashing.
            if (webrtcRealFrameFullDigestProbeArmed) {
                webrtcRealFrameFullDigestProbeArmed = false
                try {
                    // The start mark is taken before MessageDigest.getInstance, so lookup cost is
                    // included in elapsedMs.
                    val digestStartMs = System.currentTimeMillis()
                    val digest = try {
                        val md = MessageDigest.getInstance("SHA-256")
                        // The digest covers all of bufferBytes, while the stored and logged size
                        // comes from frame.bufferSize. The code does not compare the two.
                        md.digest(frame.bufferBytes).joinToString("") { "%02x".format(it) }
                    } catch (_: Exception) { "error-digest" }
                    // Wall-clock difference in whole milliseconds. It can be 0 for small buffers.
                    val elapsedMs = System.currentTimeMillis() - digestStartMs
                    webrtcRealFrameFullDigestProbeLastWidth = frame.width
                    webrtcRealFrameFullDigestProbeLastHeight = frame.height
                    webrtcRealFrameFullDigestProbeLastFormat = if (frame.isCompressed) "HEVC" else "YUV"
                    webrtcRealFrameFullDigestProbeLastBufferSize = frame.bufferSize
                    webrtcRealFrameFullDigestProbeLastDigest = digest
                    webrtcRealFrameFullDigestProbeLastElapsedMs = elapsedMs
                    // Counted only after the digest, elapsed time and last-value fields are set.
                    webrtcRealFrameFullDigestProbeCaptures++
                    val cap = "WEBRTC REAL FRAME FULL DIGEST PROBE CAPTURED frameIndex=${frame.sequenceNumber} width=${frame.width} height=${frame.height} format=${if (frame.isCompressed) "HEVC" else "YUV"} bufferSize=${frame.bufferSize} digest=$digest elapsedMs=$elapsedMs"
                    onLog(cap); Log.i("NATIVE-PROOF", cap)
                    val done = "WEBRTC REAL FRAME FULL DIGEST PROBE COMPLETE testsRun=$webrtcRealFrameFullDigestProbeTestsRun captures=$webrtcRealFrameFullDigestProbeCaptures errors=$webrtcRealFrameFullDigestProbeErrors"
                    onLog(done); Log.i("NATIVE-PROOF", done)
                } catch (e: Exception) {
                    // Only failures outside the inner digest try reach here. A failed digest alone
                    // shows as "error-digest" with captures still increasing.
                    webrtcRealFrameFullDigestProbeErrors++
                    val err = "WEBRTC REAL FRAME FULL DIGEST PROBE ERROR: ${e.message}"
                    onLog(err); Log.e("NATIVE-PROOF", err, e)
                    val done = "WEBRTC REAL FRAME FULL DIGEST PROBE COMPLETE testsRun=$webrtcRealFrameFullDigestProbeTestsRun captures=$webrtcRealFrameFullDigestProbeCaptures errors=$webrtcRealFrameFullDigestProbeErrors"
                    onLog(done); Log.i("NATIVE-PROOF", done)
                }
            }

            // The copy-drop probe makes a private copy of the frame bytes, hashes the copy, then
            // zeroes it.
            if (webrtcRealFrameCopyDropProbeArmed) {
                webrtcRealFrameCopyDropProbeArmed = false
                try {
                    // A single start mark serves as the base for both the copy time and the total
                    // time.
                    val copyStartMs = System.currentTimeMillis()
                    val copiedByteCount = frame.bufferBytes.size
                    val copiedBytes = ByteArray(copiedByteCount)
                    // The copy length is bufferBytes.size, so the whole backing array is copied
                    // regardless of bufferSize.
                    System.arraycopy(frame.bufferBytes, 0, copiedBytes, 0, copiedByteCount)
                    // Taken before hashing, so copyElapsedMs excludes digest work.
                    val copyElapsedMs = System.currentTimeMillis() - copyStartMs
                    val digest = try {
                        val md = MessageDigest.getInstance("SHA-256")
                        md.digest(copiedBytes).joinToString("") { "%02x".format(it) }
                    } catch (_: Exception) { "error-digest" }
                    // Measured from the same start as the copy, so it equals the copy time plus
                    // the hash and hex formatting.
                    val totalElapsedMs = System.currentTimeMillis() - copyStartMs
                    webrtcRealFrameCopyDropProbeLastWidth = frame.width
                    webrtcRealFrameCopyDropProbeLastHeight = frame.height
                    webrtcRealFrameCopyDropProbeLastFormat = if (frame.isCompressed) "HEVC" else "YUV"
                    webrtcRealFrameCopyDropProbeLastSourceBufferSize = frame.bufferSize
                    webrtcRealFrameCopyDropProbeLastCopiedByteCount = copiedByteCount
                    webrtcRealFrameCopyDropProbeLastDigest = digest
                    webrtcRealFrameCopyDropProbeLastCopyElapsedMs = copyElapsedMs
                    webrtcRealFrameCopyDropProbeLastTotalElapsedMs = totalElapsedMs
                    // copies increments only after every last-value field has been written for
                    // this frame.
                    webrtcRealFrameCopyDropProbeCopies++
                    val cap = "WEBRTC REAL FRAME COPY DROP PROBE COPIED frameIndex=${frame.sequenceNumber} width=${frame.width} height=${frame.height} format=${if (frame.isCompressed) "HEVC" else "YUV"} sourceBufferSize=${frame.bufferSize} copiedByteCount=$copiedByteCount digest=$digest copyElapsedMs=$copyElapsedMs totalElapsedMs=$totalElapsedMs"
                    // The digest is logged before zeroing. Once fill(0) runs, the copied bytes no
                    // longer match it.
                    onLog(cap); Log.i("NATIVE-PROOF", cap)
                    // Overwrites the copy in place. The array then goes out of scope at the end of
                    // the try block, with nothing else holding it.
                    copiedBytes.fill(0)
                    // Counted after zeroing, so a failure between the COPIED log and this point
                    // would leave copies one ahead of drops.
                    webrtcRealFrameCopyDropProbeDrops++
                    val drop = "WEBRTC REAL FRAME COPY DROP PROBE DROPPED copiedByteCount=$copiedByteCount retained=false"
                    onLog(drop); Log.i("NATIVE-PROOF", drop)
                    // Success summary with cumulative copies, drops and errors for this probe.
                    val done = "WEBRTC REAL FRAME COPY DROP PROBE COMPLETE testsRun=$webrtcRealFrameCopyDropProbeTestsRun copies=$webrtcRealFrameCopyDropProbeCopies drops=$webrtcRealFrameCopyDropProbeDrops errors=$webrtcRealFrameCopyDropProbeErrors"
                    onLog(done); Log.i("NATIVE-PROOF", done)
                } catch (e: Exception) {
                    // On failure, copies and drops keep whatever values they reached before the
                    // throw.
                    webrtcRealFrameCopyDropProbeErrors++
                    val err = "WEBRTC REAL FRAME COPY DROP PROBE ERROR: ${e.message}"
                    onLog(err); Log.e("NATIVE-PROOF", err, e)
                    val done = "WEBRTC REAL FRAME COPY DROP PROBE COMPLETE testsRun=$webrtcRealFrameCopyDropProbeTestsRun copies=$webrtcRealFrameCopyDropProbeCopies drops=$webrtcRealFrameCopyDropProbeDrops errors=$webrtcRealFrameCopyDropProbeErrors"
                    onLog(done); Log.i("NATIVE-PROOF", done)
                }
            }

            // The payload-packet probe copies the frame into a WebRtcLocalDropProbePacket, hashes
            // the packet's payload, then zeroes and detaches it.
            if (webrtcRealFramePayloadPacketDropProbeArmed) {
                webrtcRealFramePayloadPacketDropProbeArmed = false
                // Fixed source label stored in the packet and printed in the PACKET CREATED line.
                val packetSource = "REAL_GLASSES_LOCAL_PAYLOAD_DROP_PROBE"
                val packetIndex = frame.sequenceNumber
                val packetWidth = frame.width
                val packetHeight = frame.height
                val packetFormat = if (frame.isCompressed) "HEVC" else "YUV"
                val packetSourceBufferSize = frame.bufferSize
                // Logged outside the try, so this line appears even when the copy or packet step
                // later fails.
                val seen = "WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE FRAME SEEN armed=true frameIndex=$packetIndex width=$packetWidth height=$packetHeight bufferSize=$packetSourceBufferSize"
                onLog(seen); Log.i("NATIVE-PROOF", seen)
                try {
                    val copyStartMs = System.currentTimeMillis()
                    val payloadByteCount = frame.bufferBytes.size
                    val copiedPayload = ByteArray(payloadByteCount)
                    // Copies all of bufferBytes. payloadByteCount is the array length, which may
                    // differ from the bufferSize recorded beside it.
                    System.arraycopy(frame.bufferBytes, 0, copiedPayload, 0, payloadByteCount)
                    val copyElapsedMs = System.currentTimeMillis() - copyStartMs
                    // A separate mark after the copy, so packetCreateElapsedMs covers only the
                    // constructor call.
                    val packetCreateStartMs = System.currentTimeMillis()
                    // The packet holds a reference to copiedPayload. Zeroing through
                    // packet.payload below overwrites that same array.
                    val packet = WebRtcLocalDropProbePacket(
                        source = packetSource,
                        frameIndex = packetIndex,
                        width = packetWidth,
                        height = packetHeight,
                        format = packetFormat,
                        timestampUs = frame.timestampUs,
                        sourceBufferSize = packetSourceBufferSize,
                        payloadByteCount = payloadByteCount,
                        payloadCopied = true,
                        payloadZeroed = false,
                        droppedLocally = true,
                        payload = copiedPayload
                    )
                    // Counted before the digest. An exception after this point leaves
                    // packetsCreated above payloadsZeroed and packetsDropped.
                    webrtcRealFramePayloadPacketDropProbePacketsCreated++
                    val packetCreateElapsedMs = System.currentTimeMillis() - packetCreateStartMs
                    val digest = try {
                        // The !! succeeds because payload was just set to a non-null array and
                        // nothing has cleared it yet.
                        MessageDigest.getInstance("SHA-256").digest(packet.payload!!).joinToString("") { "%02x".format(it) }
                    } catch (_: Exception) { "error-digest" }
                    // From copyStartMs, so it spans the copy, packet construction and hashing.
                    val totalElapsedMs = System.currentTimeMillis() - copyStartMs
                    webrtcRealFramePayloadPacketDropProbeLastWidth = packetWidth
                    webrtcRealFramePayloadPacketDropProbeLastHeight = packetHeight
                    webrtcRealFramePayloadPacketDropProbeLastFormat = packetFormat
                    webrtcRealFramePayloadPacketDropProbeLastSourceBufferSize = packetSourceBufferSize
                    webrtcRealFramePayloadPacketDropProbeLastPayloadByteCount = payloadByteCount
                    webrtcRealFramePayloadPacketDropProbeLastDigest = digest
                    webrtcRealFramePayloadPacketDropProbeLastCopyElapsedMs = copyElapsedMs
                    webrtcRealFramePayloadPacketDropProbeLastPacketCreateElapsedMs = packetCreateElapsedMs
                    webrtcRealFramePayloadPacketDropProbeLastTotalElapsedMs = totalElapsedMs
                    // The digest and timings are logged while the payload still holds the copied
                    // bytes.
                    val packetCreated = "WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE PACKET CREATED frameIndex=$packetIndex source=$packetSource width=$packetWidth height=$packetHeight format=$packetFormat sourceBufferSize=$packetSourceBufferSize payloadByteCount=$payloadByteCount digest=$digest copyElapsedMs=$copyElapsedMs packetCreateElapsedMs=$packetCreateElapsedMs totalElapsedMs=$totalElapsedMs"
                    onLog(packetCreated); Log.i("NATIVE-PROOF", packetCreated)
                    // Zeroes the array the packet references. Since that is copiedPayload itself,
                    // no copy with the frame bytes remains.
                    packet.payload?.fill(0)
                    webrtcRealFramePayloadPacketDropProbePayloadsZeroed++
                    val zeroed = "WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE PAYLOAD ZEROED payloadByteCount=$payloadByteCount"
                    onLog(zeroed); Log.i("NATIVE-PROOF", zeroed)
                    // Detaches the array so the packet no longer references it. The zeroing above
                    // must come first, because after this line the array is unreachable through
                    // the packet.
                    packet.payload = null
                    webrtcRealFramePayloadPacketDropProbePacketsDropped++
                    val dropped = "WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE PACKET DROPPED retainedPayloadBytes=0 retainedPacket=false"
                    onLog(dropped); Log.i("NATIVE-PROOF", dropped)
                    // Summary with cumulative packetsCreated, payloadsZeroed, packetsDropped and
                    // errors for this probe.
                    val done = "WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE COMPLETE testsRun=$webrtcRealFramePayloadPacketDropProbeTestsRun packetsCreated=$webrtcRealFramePayloadPacketDropProbePacketsCreated payloadsZeroed=$webrtcRealFramePayloadPacketDropProbePayloadsZeroed packetsDropped=$webrtcRealFramePayloadPacketDropProbePacketsDropped errors=$webrtcRealFramePayloadPacketDropProbeErrors"
                    onLog(done); Log.i("NATIVE-PROOF", done)
                } catch (e: Exception) {
                    // On failure, the stage counters show how far the failed run got, for example
                    // packetsCreated rising without packetsDropped.
                    webrtcRealFramePayloadPacketDropProbeErrors++
                    val err = "WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE ERROR: ${e.message}"
                    onLog(err); Log.e("NATIVE-PROOF", err, e)
                    val done = "WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE COMPLETE testsRun=$webrtcRealFramePayloadPacketDropProbeTestsRun packetsCreated=$webrtcRealFramePayloadPacketDropProbePacketsCreated payloadsZeroed=$webrtcRealFramePayloadPacketDropProbePayloadsZeroed packetsDropped=$webrtcRealFramePayloadPacketDropProbePacketsDropped errors=$webrtcRealFramePayloadPacketDropProbeErrors"
                    onLog(done); Log.i("NATIVE-PROOF", done)
                }
            }

            // The queue-drain probe builds a packet like the previous probe, then puts it through
            // the one-slot queue, polls it back out, zeroes and detaches it, and clears the queue.
            if (webrtcRealFramePayloadQueueDrainProbeArmed) {
                webrtcRealFramePayloadQueueDrainProbeArmed = false
                // Distinct source label, so log lines and packets from this probe can be told
                // apart from the drop probe.
                val packetSource = "REAL_GLASSES_LOCAL_PAYLOAD_QUEUE_DRAIN_PROBE"
                val packetIndex = frame.sequenceNumber
                val packetWidth = frame.width
                val packetHeight = frame.height
                val packetFormat = if (frame.isCompressed) "HEVC" else "YUV"
                val packetSourceBufferSize = frame.bufferSize
                // Emitted before the try, so every fired arm logs at least FRAME SEEN and
                // COMPLETE.
                val seen = "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE FRAME SEEN armed=true frameIndex=$packetIndex width=$packetWidth height=$packetHeight bufferSize=$packetSourceBufferSize"
                onLog(seen); Log.i("NATIVE-PROOF", seen)
                try {
                    val copyStartMs = System.currentTimeMillis()
                    val payloadByteCount = frame.bufferBytes.size
                    val copiedPayload = ByteArray(payloadByteCount)
                    // Copies the whole backing array, as the other copy probes do.
                    System.arraycopy(frame.bufferBytes, 0, copiedPayload, 0, payloadByteCount)
                    val copyElapsedMs = System.currentTimeMillis() - copyStartMs
                    val packetCreateStartMs = System.currentTimeMillis()
                    // The same field values as the drop probe, but typed as
                    // WebRtcLocalQueueDrainProbePacket to match the queue's element type.
                    val packet = WebRtcLocalQueueDrainProbePacket(
                        source = packetSource,
                        frameIndex = packetIndex,
                        width = packetWidth,
                        height = packetHeight,
                        format = packetFormat,
                        timestampUs = frame.timestampUs,
                        sourceBufferSize = packetSourceBufferSize,
                        payloadByteCount = payloadByteCount,
                        payloadCopied = true,
                        payloadZeroed = false,
                        droppedLocally = true,
                        payload = copiedPayload
                    )
                    // Counted before the digest and enqueue, so later failures leave it ahead of
                    // the enqueue and drain counters.
                    webrtcRealFramePayloadQueueDrainProbePacketsCreated++
                    val packetCreateElapsedMs = System.currentTimeMillis() - packetCreateStartMs
                    val digest = try {
                        // The payload is non-null here because the constructor just received
                        // copiedPayload.
                        MessageDigest.getInstance("SHA-256").digest(packet.payload!!).joinToString("") { "%02x".format(it) }
                    } catch (_: Exception) { "error-digest" }
                    // This probe records no total elapsed time. Only the copy and packet-creation
                    // times are stored.
                    webrtcRealFramePayloadQueueDrainProbeLastWidth = packetWidth
                    webrtcRealFramePayloadQueueDrainProbeLastHeight = packetHeight
                    webrtcRealFramePayloadQueueDrainProbeLastFormat = packetFormat
                    webrtcRealFramePayloadQueueDrainProbeLastSourceBufferSize = packetSourceBufferSize
                    webrtcRealFramePayloadQueueDrainProbeLastPayloadByteCount = payloadByteCount
                    webrtcRealFramePayloadQueueDrainProbeLastDigest = digest
                    webrtcRealFramePayloadQueueDrainProbeLastCopyElapsedMs = copyElapsedMs
                    webrtcRealFramePayloadQueueDrainProbeLastPacketCreateElapsedMs = packetCreateElapsedMs
                    val packetCreated = "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE PACKET CREATED frameIndex=$packetIndex source=$packetSource width=$packetWidth height=$packetHeight format=$packetFormat sourceBufferSize=$packetSourceBufferSize payloadByteCount=$payloadByteCount digest=$digest copyElapsedMs=$copyElapsedMs packetCreateElapsedMs=$packetCreateElapsedMs"
                    onLog(packetCreated); Log.i("NATIVE-PROOF", packetCreated)
                    // put blocks while the single slot is occupied. With an empty queue it returns
                    // at once and depth becomes 1.
                    webrtcLocalQueueDrainProbeQueue.put(packet)
                    // Counted only after put returns.
                    webrtcRealFramePayloadQueueDrainProbePacketsEnqueued++
                    webrtcRealFramePayloadQueueDrainProbeLastQueueDepthAfterEnqueue = webrtcLocalQueueDrainProbeQueue.size
                    val enqueued = "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE ENQUEUED queueDepth=${webrtcRealFramePayloadQueueDrainProbeLastQueueDepthAfterEnqueue} enqueuedPackets=$webrtcRealFramePayloadQueueDrainProbePacketsEnqueued"
                    onLog(enqueued); Log.i("NATIVE-PROOF", enqueued)
                    // poll removes the head without waiting and returns null if the queue is
                    // empty. Given the put above, it normally returns the same packet.
                    val drained = webrtcLocalQueueDrainProbeQueue.poll()
                    // Incremented even if poll returned null, so drained counts drain attempts.
                    webrtcRealFramePayloadQueueDrainProbePacketsDrained++
                    webrtcRealFramePayloadQueueDrainProbeLastQueueDepthAfterDrain = webrtcLocalQueueDrainProbeQueue.size
                    // The ?: 0 makes the log read payloadByteCount=0 when poll returned nothing.
                    val drainedLog = "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE DRAINED queueDepth=${webrtcRealFramePayloadQueueDrainProbeLastQueueDepthAfterDrain} drainedPackets=$webrtcRealFramePayloadQueueDrainProbePacketsDrained payloadByteCount=${drained?.payloadByteCount ?: 0}"
                    onLog(drainedLog); Log.i("NATIVE-PROOF", drainedLog)
                    // Zeroes the array reached through the drained packet, which is the same
                    // copiedPayload array created above.
                    drained?.payload?.fill(0)
                    // Counted unconditionally, even when drained is null and nothing was zeroed.
                    webrtcRealFramePayloadQueueDrainProbePayloadsZeroed++
                    val zeroed = "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE PAYLOAD ZEROED payloadByteCount=${drained?.payloadByteCount ?: 0}"
                    onLog(zeroed); Log.i("NATIVE-PROOF", zeroed)
                    // Detaches the array from the drained packet. This is a no-op if drained is
                    // null.
                    drained?.payload = null
                    // Counted once the drained packet's payload has been detached.
                    webrtcRealFramePayloadQueueDrainProbePacketsDropped++
                    webrtcLocalQueueDrainProbeQueue.clear()
                    // Reads the size after clear, which should log queueDepth=0 and leaves the
                    // slot free for the next put.
                    val dropped = "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE PACKET DROPPED retainedPayloadBytes=0 retainedPacket=false queueDepth=${webrtcLocalQueueDrainProbeQueue.size}"
                    onLog(dropped); Log.i("NATIVE-PROOF", dropped)
                    // Summary with cumulative counts for every stage of this probe plus errors.
                    val done = "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE COMPLETE testsRun=$webrtcRealFramePayloadQueueDrainProbeTestsRun packetsCreated=$webrtcRealFramePayloadQueueDrainProbePacketsCreated packetsEnqueued=$webrtcRealFramePayloadQueueDrainProbePacketsEnqueued packetsDrained=$webrtcRealFramePayloadQueueDrainProbePacketsDrained payloadsZeroed=$webrtcRealFramePayloadQueueDrainProbePayloadsZeroed packetsDropped=$webrtcRealFramePayloadQueueDrainProbePacketsDropped errors=$webrtcRealFramePayloadQueueDrainProbeErrors"
                    onLog(done); Log.i("NATIVE-PROOF", done)
                } catch (e: Exception) {
                    // Only failures outside the inner digest try reach here. If the throw came
                    // after put but before clear, an element may stay in the queue.
                    webrtcRealFramePayloadQueueDrainProbeErrors++
                    val err = "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE ERROR: ${e.message}"
                    onLog(err); Log.e("NATIVE-PROOF", err, e)
                    // Each arm produces one COMPLETE line whether it ended in success or error.
                    val done = "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE COMPLETE testsRun=$webrtcRealFramePayloadQueueDrainProbeTestsRun packetsCreated=$webrtcRealFramePayloadQueueDrainProbePacketsCreated packetsEnqueued=$webrtcRealFramePayloadQueueDrainProbePacketsEnqueued packetsDrained=$webrtcRealFramePayloadQueueDrainProbePacketsDrained payloadsZeroed=$webrtcRealFramePayloadQueueDrainProbePayloadsZeroed packetsDropped=$webrtcRealFramePayloadQueueDrainProbePacketsDropped errors=$webrtcRealFramePayloadQueueDrainProbeErrors"
                    onLog(done); Log.i("NATIVE-PROOF", done)
                }
            }
    }

    // ── Probe run methods ───────────────────────────────────────────────────────

    fun runWebRtcRealFrameSampleProbe() {
        // Every tap is logged first, including taps that the checks below then block.
        onLog("WEBRTC REAL FRAME SAMPLE PROBE BUTTON TAPPED")
        Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME SAMPLE PROBE BUTTON TAPPED")
        // The enabled check comes before the stream check. A disabled probe is reported through
        // onLog only, with no Android Log line.
        if (!webrtcRealFrameSampleProbeEnabled) {
            onLog("WEBRTC REAL FRAME SAMPLE PROBE BLOCKED: reason=probe disabled")
            return
        }
        // Arming needs an active stream, per the injected check. Otherwise nothing changes and no
        // counter moves.
        if (!isStreamActive()) {
            onLog("WEBRTC REAL FRAME SAMPLE PROBE BLOCKED reason=no-active-preview")
            Log.w("NATIVE-PROOF", "WEBRTC REAL FRAME SAMPLE PROBE BLOCKED reason=no-active-preview")
            return
        }
        // Counted at arm time. Re-tapping before a frame arrives raises testsRun again but still
        // yields one capture, since arming is just a boolean set.
        webrtcRealFrameSampleProbeTestsRun++
        webrtcRealFrameSampleProbeArmed = true
        onLog("WEBRTC REAL FRAME SAMPLE PROBE ARMED")
        Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME SAMPLE PROBE ARMED")
    }

    /**
     * Same tap, enabled, stream-active and arm sequence as the sample probe. Here it arms the
     * full-buffer digest on the next frame.
     */
    fun runWebRtcRealFrameFullDigestProbe() {
        onLog("WEBRTC REAL FRAME FULL DIGEST PROBE BUTTON TAPPED")
        Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME FULL DIGEST PROBE BUTTON TAPPED")
        if (!webrtcRealFrameFullDigestProbeEnabled) {
            onLog("WEBRTC REAL FRAME FULL DIGEST PROBE BLOCKED: reason=probe disabled")
            return
        }
        if (!isStreamActive()) {
            onLog("WEBRTC REAL FRAME FULL DIGEST PROBE BLOCKED reason=no-active-preview")
            Log.w("NATIVE-PROOF", "WEBRTC REAL FRAME FULL DIGEST PROBE BLOCKED reason=no-active-preview")
            return
        }
        webrtcRealFrameFullDigestProbeTestsRun++
        webrtcRealFrameFullDigestProbeArmed = true
        onLog("WEBRTC REAL FRAME FULL DIGEST PROBE ARMED")
        Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME FULL DIGEST PROBE ARMED")
    }

    /**
     * Arms the copy-drop probe with the same order of checks. The copy, hash and zeroing happen on
     * the next onFrame call.
     */
    fun runWebRtcRealFrameCopyDropProbe() {
        onLog("WEBRTC REAL FRAME COPY DROP PROBE BUTTON TAPPED")
        Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME COPY DROP PROBE BUTTON TAPPED")
        if (!webrtcRealFrameCopyDropProbeEnabled) {
            onLog("WEBRTC REAL FRAME COPY DROP PROBE BLOCKED: reason=probe disabled")
            return
        }
        if (!isStreamActive()) {
            onLog("WEBRTC REAL FRAME COPY DROP PROBE BLOCKED reason=no-active-preview")
            Log.w("NATIVE-PROOF", "WEBRTC REAL FRAME COPY DROP PROBE BLOCKED reason=no-active-preview")
            return
        }
        webrtcRealFrameCopyDropProbeTestsRun++
        webrtcRealFrameCopyDropProbeArmed = true
        onLog("WEBRTC REAL FRAME COPY DROP PROBE ARMED")
        Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME COPY DROP PROBE ARMED")
    }

    /**
     * Arms the payload-packet probe with the same checks. The packet is built, hashed, zeroed and
     * detached on the next frame.
     */
    fun runWebRtcRealFramePayloadPacketDropProbe() {
        onLog("WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE BUTTON TAPPED")
        Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE BUTTON TAPPED")
        if (!webrtcRealFramePayloadPacketDropProbeEnabled) {
            onLog("WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE BLOCKED: reason=probe disabled")
            return
        }
        if (!isStreamActive()) {
            onLog("WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE BLOCKED reason=no-active-preview")
            Log.w("NATIVE-PROOF", "WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE BLOCKED reason=no-active-preview")
            return
        }
        webrtcRealFramePayloadPacketDropProbeTestsRun++
        webrtcRealFramePayloadPacketDropProbeArmed = true
        onLog("WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE ARMED")
        Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME PAYLOAD PACKET DROP PROBE ARMED")
    }

    /**
     * Arms the queue-drain probe with the same checks. When it fires, onFrame puts into the
     * one-slot queue, so that queue must be empty then.
     */
    fun runWebRtcRealFramePayloadQueueDrainProbe() {
        onLog("WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE BUTTON TAPPED")
        Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE BUTTON TAPPED")
        if (!webrtcRealFramePayloadQueueDrainProbeEnabled) {
            onLog("WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE BLOCKED: reason=probe disabled")
            return
        }
        if (!isStreamActive()) {
            onLog("WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE BLOCKED reason=no-active-preview")
            Log.w("NATIVE-PROOF", "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE BLOCKED reason=no-active-preview")
            return
        }
        webrtcRealFramePayloadQueueDrainProbeTestsRun++
        webrtcRealFramePayloadQueueDrainProbeArmed = true
        onLog("WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE ARMED")
        Log.i("NATIVE-PROOF", "WEBRTC REAL FRAME PAYLOAD QUEUE DRAIN PROBE ARMED")
    }
}
