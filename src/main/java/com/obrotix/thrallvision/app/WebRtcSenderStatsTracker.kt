/*
 * Turns WebRTC sender stats reports into flat snapshots and renders them as one-line periodic logs
 * and a multi-line end-of-session summary. onStatsReport scans each report's media-source,
 * outbound-rtp, remote-inbound-rtp and qualifying candidate-pair entries, builds a
 * WebRtcSenderStatsSnapshot, stores it as the latest and appends it to the history.
 * formatPeriodicLog reads the latest snapshot and diffs its counters against the one it saw on its
 * own previous call, while buildFinalWebRtcSummary averages and tallies over the whole history.
 * Both renderers also pull the latest VideoSourceDiagnostics and HardwareVideoEncoderDiagnostics
 * figures, and reset() clears the tracker together with both diagnostics.
 */
package com.obrotix.thrallvision.app

import java.math.BigInteger
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import org.webrtc.RTCStatsReport

/**
 * Stateful per-session tracker: reset() starts a clean session, onStatsReport feeds it,
 * formatPeriodicLog may be called on any cadence, and buildFinalWebRtcSummary reads whatever has
 * accumulated by the time it is called.
 */
class WebRtcSenderStatsTracker {

    /**
     * Most recent snapshot, or null before the first report and after reset(); getCurrentSnapshot
     * and both renderers read it from here.
     */
    private val latestSnapshotRef = AtomicReference<WebRtcSenderStatsSnapshot?>(null)
    /**
     * Every snapshot since the last reset(), one per processed report; it is only ever appended to
     * or cleared, so it grows for the whole session and feeds the averages and the dominant reason
     * in the final summary.
     */
    val snapshotHistory = CopyOnWriteArrayList<WebRtcSenderStatsSnapshot>()
    /**
     * Snapshot seen by the previous formatPeriodicLog call, not by the previous report; only
     * formatPeriodicLog reads or writes it, so the deltas span the time between two log calls.
     */
    private var previousSnapshot: WebRtcSenderStatsSnapshot? = null

    /**
     * Clears the tracker's own state before calling the diagnostics resets, so a throw from either
     * of those still leaves the tracker cleared; the empty catch keeps any such Throwable from
     * leaving reset().
     */
    fun reset() {
        latestSnapshotRef.set(null)
        previousSnapshot = null
        snapshotHistory.clear()
        try {
            VideoSourceDiagnostics.resetDiagnostics()
            HardwareVideoEncoderDiagnostics.resetDiagnostics()
        } catch (e: Throwable) {}
    }

    /**
     * Each field starts null and keeps the value from the last matching stat met while iterating,
     * so when several entries qualify (for example two video outbound-rtp streams) the one visited
     * last in the map's iteration wins.
     */
    fun onStatsReport(report: RTCStatsReport) {
        // A report without a stats map adds no snapshot and leaves the latest one unchanged.
        val statsMap = report.statsMap ?: return

        var framesEncoded: Long? = null
        var framesSent: Long? = null
        var keyFramesEncoded: Long? = null
        var hugeFramesSent: Long? = null
        var bytesSent: Long? = null
        var packetsSent: Long? = null
        var retransmittedPacketsSent: Long? = null
        var retransmittedBytesSent: Long? = null
        var nackCount: Long? = null
        var pliCount: Long? = null
        var firCount: Long? = null
        var qpSum: Long? = null
        var framesInput: Long? = null
        var currentFps: Double? = null
        var frameWidth: Int? = null
        var frameHeight: Int? = null
        var limitReason: String? = null
        var limitDurations: String? = null
        var limitResChanges: Long? = null
        var targetBitrate: Double? = null
        var totalEncodeTime: Double? = null
        var encoderImplementation: String? = null
        var powerEfficient: Boolean? = null
        var availableOutBitrate: Double? = null
        var currentRtt: Double? = null
        var remoteCandidateBytesSent: Long? = null
        var remoteCandidatePacketsSent: Long? = null
        var localCandidateType: String? = null
        var localProtocol: String? = null
        var remoteCandidateType: String? = null
        var remoteProtocol: String? = null

        var packetsLostRemote: Long? = null
        var jitterRemote: Double? = null
        var rttRemote: Double? = null
        var fractionLostRemote: Double? = null

        for (rawStat in statsMap.values) {
            // Stats lacking members or a type cannot be classified and are skipped.
            val members = rawStat.members ?: continue
            val type = rawStat.type ?: continue

            when (type) {
                "media-source" -> {
                    val kind = members["kind"] as? String
                    // A media-source entry that names no kind is treated as video.
                    if (kind == "video" || kind == null) {
                        // Each field is only overwritten when the member exists and converts; a
                        // member of an unexpected type (for example a Boolean where a number is
                        // expected) leaves the earlier value in place.
                        members["frames"]?.let { asLong(it)?.let { f -> framesInput = f } }
                        members["framesPerSecond"]?.let { asDouble(it)?.let { fs -> currentFps = fs } }
                        members["width"]?.let { asInt(it)?.let { w -> frameWidth = w } }
                        members["height"]?.let { asInt(it)?.let { h -> frameHeight = h } }
                    }
                }
                "outbound-rtp" -> {
                    // Falls back to the mediaType member when kind is absent; if neither is a
                    // String the entry is still accepted as video.
                    val kind = members["kind"] as? String ?: members["mediaType"] as? String
                    if (kind == "video" || kind == null) {
                        members["framesEncoded"]?.let { asLong(it)?.let { f -> framesEncoded = f } }
                        members["framesSent"]?.let { asLong(it)?.let { f -> framesSent = f } }
                        members["keyFramesEncoded"]?.let { asLong(it)?.let { k -> keyFramesEncoded = k } }
                        members["hugeFramesSent"]?.let { asLong(it)?.let { h -> hugeFramesSent = h } }
                        members["bytesSent"]?.let { asLong(it)?.let { b -> bytesSent = b } }
                        members["packetsSent"]?.let { asLong(it)?.let { p -> packetsSent = p } }
                        members["retransmittedPacketsSent"]?.let { asLong(it)?.let { rp -> retransmittedPacketsSent = rp } }
                        members["retransmittedBytesSent"]?.let { asLong(it)?.let { rb -> retransmittedBytesSent = rb } }
                        members["nackCount"]?.let { asLong(it)?.let { n -> nackCount = n } }
                        members["pliCount"]?.let { asLong(it)?.let { p -> pliCount = p } }
                        members["firCount"]?.let { asLong(it)?.let { f -> firCount = f } }
                        members["qpSum"]?.let { asLong(it)?.let { q -> qpSum = q } }
                        members["targetBitrate"]?.let { asDouble(it)?.let { tb -> targetBitrate = tb } }
                        members["totalEncodeTime"]?.let { asDouble(it)?.let { te -> totalEncodeTime = te } }
                        members["qualityLimitationReason"]?.let { (it as? String)?.let { r -> limitReason = r } }
                        // Stored as the value's toString() rather than parsed, so the snapshot
                        // carries the durations in whatever text form that object prints.
                        members["qualityLimitationDurations"]?.let { limitDurations = it.toString() }
                        members["qualityLimitationResolutionChanges"]?.let { asLong(it)?.let { rc -> limitResChanges = rc } }
                        members["encoderImplementation"]?.let { (it as? String)?.let { ei -> encoderImplementation = ei } }
                        members["powerEfficientEncoder"]?.let { (it as? Boolean)?.let { pe -> powerEfficient = pe } }
                    }
                }
                "remote-inbound-rtp" -> {
                    val kind = members["kind"] as? String
                    if (kind == "video" || kind == null) {
                        members["packetsLost"]?.let { asLong(it)?.let { pl -> packetsLostRemote = pl } }
                        members["jitter"]?.let { asDouble(it)?.let { j -> jitterRemote = j } }
                        members["roundTripTime"]?.let { asDouble(it)?.let { r -> rttRemote = r } }
                        members["fractionLost"]?.let { asDouble(it)?.let { fl -> fractionLostRemote = fl } }
                    }
                }
                "candidate-pair" -> {
                    // A missing or non-Boolean flag counts as false, so such a pair can still
                    // qualify through its state alone.
                    val nominated = members["nominated"] as? Boolean ?: false
                    val selected = members["selected"] as? Boolean ?: false
                    val state = members["state"] as? String
                    // Only pairs that are in use or being checked contribute transport stats.
                    if (nominated || selected || state == "succeeded" || state == "in-progress") {
                        members["availableOutgoingBitrate"]?.let { asDouble(it)?.let { abr -> availableOutBitrate = abr } }
                        members["currentRoundTripTime"]?.let { asDouble(it)?.let { crtt -> currentRtt = crtt } }
                        // These are the pair's own bytesSent and packetsSent counters, kept apart
                        // from the outbound-rtp values of the same names.
                        members["bytesSent"]?.let { asLong(it)?.let { b -> remoteCandidateBytesSent = b } }
                        members["packetsSent"]?.let { asLong(it)?.let { p -> remoteCandidatePacketsSent = p } }
                        
                        val localId = members["localCandidateId"] as? String
                        if (localId != null) {
                            // Candidate ids point to other entries in the same report; if the id
                            // is missing from the map, the type and protocol are set to null,
                            // replacing values from an earlier qualifying pair.
                            val localRawStat = statsMap[localId]
                            localCandidateType = localRawStat?.members?.get("candidateType") as? String
                            localProtocol = localRawStat?.members?.get("protocol") as? String
                        }
                        val remoteId = members["remoteCandidateId"] as? String
                        if (remoteId != null) {
                            val remoteRawStat = statsMap[remoteId]
                            remoteCandidateType = remoteRawStat?.members?.get("candidateType") as? String
                            remoteProtocol = remoteRawStat?.members?.get("protocol") as? String
                        }
                    }
                }
            }
        }

        // Built even when no member matched, in which case every metric is null; that still makes
        // the latest snapshot non-null, so formatPeriodicLog prints <unavailable> fields instead
        // of the waiting line.
        val snapshot = WebRtcSenderStatsSnapshot(
            timestampMs = System.currentTimeMillis(),
            framesEncoded = framesEncoded,
            framesSent = framesSent,
            keyFramesEncoded = keyFramesEncoded,
            hugeFramesSent = hugeFramesSent,
            bytesSent = bytesSent,
            packetsSent = packetsSent,
            retransmittedPacketsSent = retransmittedPacketsSent,
            retransmittedBytesSent = retransmittedBytesSent,
            nackCount = nackCount,
            pliCount = pliCount,
            firCount = firCount,
            qpSum = qpSum,
            framesInput = framesInput,
            currentFps = currentFps,
            frameWidth = frameWidth,
            frameHeight = frameHeight,
            qualityLimitationReason = limitReason,
            qualityLimitationDurations = limitDurations,
            qualityLimitationResolutionChanges = limitResChanges,
            targetBitrateBps = targetBitrate,
            totalEncodeTimeSeconds = totalEncodeTime,
            encoderImplementation = encoderImplementation,
            powerEfficientEncoder = powerEfficient,
            availableOutgoingBitrateBps = availableOutBitrate,
            currentRoundTripTimeSeconds = currentRtt,
            remoteCandidateBytesSent = remoteCandidateBytesSent,
            remoteCandidatePacketsSent = remoteCandidatePacketsSent,
            localCandidateType = localCandidateType,
            localProtocol = localProtocol,
            remoteCandidateType = remoteCandidateType,
            remoteProtocol = remoteProtocol,
            packetsLost = packetsLostRemote,
            jitterSeconds = jitterRemote,
            roundTripTimeSeconds = rttRemote,
            fractionLost = fractionLostRemote
        )

        // The latest reference is set before the history append, so a reader can briefly see a
        // latest snapshot that is not yet in the history.
        latestSnapshotRef.set(snapshot)
        snapshotHistory.add(snapshot)
    }

    /**
     * Returns null before the first report and after reset().
     */
    fun getCurrentSnapshot(): WebRtcSenderStatsSnapshot? = latestSnapshotRef.get()

    fun formatPeriodicLog(elapsedSec: Double): String {
        val current = latestSnapshotRef.get()
        // Returns early without touching previousSnapshot, so the first real log after stats
        // arrive shows +0 deltas.
        if (current == null) {
            return "[WEBRTC_SENDER_1S] t=%.1fs | stats: <waiting for peerconnection stats>".format(elapsedSec)
        }

        val prev = previousSnapshot
        // Advanced before any text is built, so two calls with no new report in between see the
        // same snapshot twice and report +0 on the second.
        previousSnapshot = current

        val deltaEnc = deltaText(current.framesEncoded, prev?.framesEncoded)
        val deltaSent = deltaText(current.framesSent, prev?.framesSent)
        val deltaPkt = deltaText(current.packetsSent, prev?.packetsSent)
        val bytesText = current.bytesSent?.toString() ?: "<unavailable>"
        
        // Bits per second divided by 1000 and printed without decimals, e.g. 1500000.0 becomes
        // "1500 kbps".
        val bitLimit = current.targetBitrateBps?.let { "%.0f kbps".format(it / 1000.0) } ?: "<unavailable>"
        val availLimit = current.availableOutgoingBitrateBps?.let { "%.0f kbps".format(it / 1000.0) } ?: "<unavailable>"
        val limitReasonStr = current.qualityLimitationReason ?: "<unavailable>"
        val encImpl = current.encoderImplementation ?: "<unavailable>"
        // Prefers the candidate-pair currentRoundTripTime and falls back to the remote-inbound
        // roundTripTime; both are seconds, so 0.0425 prints as "42.5 ms".
        val rttText = current.currentRoundTripTimeSeconds?.let { "%.1f ms".format(it * 1000.0) } ?: current.roundTripTimeSeconds?.let { "%.1f ms".format(it * 1000.0) } ?: "<unavailable>"
        val lossText = current.packetsLost?.toString() ?: "<unavailable>"
        val jitterText = current.jitterSeconds?.let { "%.1f ms".format(it * 1000.0) } ?: "<unavailable>"

        // A throw from the diagnostics lookup is turned into null, which drops that section from
        // the line.
        val vSnap = try { VideoSourceDiagnostics.getLatestDiagnostics() } catch (t: Throwable) { null }
        // The source section appears only once at least one frame has been offered; nanosecond
        // intervals are shown in ms, e.g. 16666667 ns prints as "16.7ms".
        val vSrcText = if (vSnap != null && vSnap.sourceFramesOffered > 0) {
            " | vSrc: off=${vSnap.sourceFramesOffered} drop=${vSnap.sourceFramesDroppedByAdapter} pass=${vSnap.sourceFramesPassedAdapter} intv=${"%.1f".format(vSnap.lastInterArrivalNs / 1_000_000.0)}ms"
        } else ""

        val hSnap = try { HardwareVideoEncoderDiagnostics.getLatestDiagnostics() } catch (t: Throwable) { null }
        // The encoder section likewise appears only after at least one encode request.
        val hEncText = if (hSnap != null && hSnap.totalEncodeRequests > 0L) {
            " | hwEnc: req=${hSnap.totalEncodeRequests} acc=${hSnap.acceptedFrames} rej=${hSnap.rejectedFrames} (noBuf=${hSnap.droppedNoBuffer}, qFull=${hSnap.droppedQueueFull}, rst=${hSnap.codecResetCount}) cfg=${hSnap.codecConfigOutputCount} img=${hSnap.encodedImageOutputCount} q=${hSnap.currentQueueDepth} dur=${"%.1f".format(hSnap.lastEncodeDurationNs / 1_000_000.0)}ms wait=${"%.1f".format(hSnap.lastDequeueDurationNs / 1_000_000.0)}ms intv=${"%.1f".format(hSnap.lastInterArrivalNs / 1_000_000.0)}ms"
        } else ""

        // Fixed field order with the optional diagnostics sections last, so lines from different
        // seconds line up when read together.
        return buildString {
            append("[WEBRTC_SENDER_1S] t=")
            append("%.1f".format(elapsedSec))
            append("s | fEnc=")
            append(deltaEnc)
            append(" | fSent=")
            append(deltaSent)
            append(" | pktSent=")
            append(deltaPkt)
            append(" | bytesSent=")
            append(bytesText)
            append(" | targetRate=")
            append(bitLimit)
            append(" | availRate=")
            append(availLimit)
            append(" | limitReason=")
            append(limitReasonStr)
            append(" | encImpl=")
            append(encImpl)
            append(" | rtt=")
            append(rttText)
            append(" | jitter=")
            append(jitterText)
            append(" | loss=")
            append(lossText)
            append(vSrcText)
            append(hEncText)
        }
    }

    // Counter value with its increase since the previous snapshot; a decrease is shown as +0.
    private fun deltaText(current: Long?, previous: Long?): String {
        // A null current yields <unavailable>; a null previous, as on the first log, yields +0,
        // e.g. 300 with no prior gives "300(+0)" and 300 after 270 gives "300(+30)".
        if (current == null) return "<unavailable>"
        val delta = if (previous != null && current >= previous) current - previous else 0L
        return "$current(+$delta)"
    }

    /**
     * The two counts are only printed as passed in; they take no part in any computed figure.
     */
    fun buildFinalWebRtcSummary(datCallbackCount: Long, webrtcWrittenCount: Long): String {
        return buildString {
            // The latest snapshot is read once, so every ending value and the encoder fallback
            // come from the same snapshot.
            val curr = latestSnapshotRef.get()
            val encFrames = curr?.framesEncoded?.toString() ?: "<unavailable>"
            val sentFrames = curr?.framesSent?.toString() ?: "<unavailable>"
            val sentPackets = curr?.packetsSent?.toString() ?: "<unavailable>"
            
            // Mean over the snapshots that carry a target bitrate, ignoring the rest, e.g. 1000000
            // and 2000000 average to "1500 kbps"; with none it prints <unavailable>.
            val avgTargetBitrate = snapshotHistory.mapNotNull { it.targetBitrateBps }.takeIf { it.isNotEmpty() }?.average()?.let { "%.0f kbps".format(it / 1000.0) } ?: "<unavailable>"
            val endTargetBitrate = curr?.targetBitrateBps?.let { "%.0f kbps".format(it / 1000.0) } ?: "<unavailable>"
            val avgAvailableBitrate = snapshotHistory.mapNotNull { it.availableOutgoingBitrateBps }.takeIf { it.isNotEmpty() }?.average()?.let { "%.0f kbps".format(it / 1000.0) } ?: "<unavailable>"
            val endAvailBitrate = curr?.availableOutgoingBitrateBps?.let { "%.0f kbps".format(it / 1000.0) } ?: "<unavailable>"
            
            // Most frequent limitation reason across the history; falls back to the latest value.
            val reasonHist = snapshotHistory.mapNotNull { it.qualityLimitationReason }
            // On a tie, maxByOrNull keeps the first entry it meets among the counts.
            val dominantReason = reasonHist.takeIf { it.isNotEmpty() }?.groupingBy { it }?.eachCount()?.maxByOrNull { it.value }?.key ?: curr?.qualityLimitationReason ?: "<unavailable>"
            // Uses the latest encoder name, else the first non-null one in the history.
            val encImpl = curr?.encoderImplementation ?: snapshotHistory.mapNotNull { it.encoderImplementation }.firstOrNull() ?: "<unavailable>"

            appendLine("[LIVE_CADENCE_FINAL] ---------------- WEBRTC SENDER STATS ----------------")
            appendLine("[LIVE_CADENCE_FINAL] DAT_CALLBACK count: $datCallbackCount")
            appendLine("[LIVE_CADENCE_FINAL] WEBRTC_WRITTEN count: $webrtcWrittenCount")
            appendLine("[LIVE_CADENCE_FINAL] framesEncoded: $encFrames")
            appendLine("[LIVE_CADENCE_FINAL] framesSent: $sentFrames")
            appendLine("[LIVE_CADENCE_FINAL] packetsSent: $sentPackets")
            appendLine("[LIVE_CADENCE_FINAL] average targetBitrate: $avgTargetBitrate")
            appendLine("[LIVE_CADENCE_FINAL] ending targetBitrate: $endTargetBitrate")
            appendLine("[LIVE_CADENCE_FINAL] average availableOutgoingBitrate: $avgAvailableBitrate")
            appendLine("[LIVE_CADENCE_FINAL] ending availableOutgoingBitrate: $endAvailBitrate")
            appendLine("[LIVE_CADENCE_FINAL] dominant qualityLimitationReason: $dominantReason")
            appendLine("[LIVE_CADENCE_FINAL] encoderImplementation: $encImpl")
            appendLine("[LIVE_CADENCE_FINAL] ==========================================================")

            // The source section is printed whenever diagnostics are returned, even when all
            // counts are zero, unlike the periodic line.
            val vSnap = try { VideoSourceDiagnostics.getLatestDiagnostics() } catch (t: Throwable) { null }
            if (vSnap != null) {
                appendLine("[LIVE_CADENCE_FINAL] ---------------- VIDEO SOURCE / ADAPTER ----------------")
                appendLine("[LIVE_CADENCE_FINAL] sourceFramesOffered: ${vSnap.sourceFramesOffered}")
                appendLine("[LIVE_CADENCE_FINAL] sourceFramesDroppedByAdapter: ${vSnap.sourceFramesDroppedByAdapter}")
                appendLine("[LIVE_CADENCE_FINAL] sourceFramesPassedAdapter: ${vSnap.sourceFramesPassedAdapter}")
                appendLine("[LIVE_CADENCE_FINAL] lastInterArrival: ${"%.2f".format(vSnap.lastInterArrivalNs / 1_000_000.0)} ms")
                appendLine("[LIVE_CADENCE_FINAL] ==========================================================")
            }

            val hSnap = try { HardwareVideoEncoderDiagnostics.getLatestDiagnostics() } catch (t: Throwable) { null }
            
            // Needs both diagnostics, since the figure subtracts encoder requests from frames
            // passed by the adapter.
            if (vSnap != null && hSnap != null) {
                // Plain subtraction with no clamping, e.g. 900 passed and 880 requests give 20; it
                // goes negative if requests exceed passed frames.
                val nativeStreamDrops = vSnap.sourceFramesPassedAdapter - hSnap.totalEncodeRequests
                appendLine("[LIVE_CADENCE_FINAL] ----------- NATIVE VIDEO STREAM ENCODER (GATE 2) ----------")
                appendLine("[LIVE_CADENCE_FINAL] framesPassedToNative (adapterPassed): ${vSnap.sourceFramesPassedAdapter}")
                appendLine("[LIVE_CADENCE_FINAL] framesDispatchedToEncoder (totalEncodeRequests): ${hSnap.totalEncodeRequests}")
                appendLine("[LIVE_CADENCE_FINAL] nativeStreamDrops (adapterPassed - totalEncodeRequests): $nativeStreamDrops")
                appendLine("[LIVE_CADENCE_FINAL] nativeSubCounters: [NATIVE C++ NOT LOCALLY REBUILDABLE IN TREE]")
                appendLine("[LIVE_CADENCE_FINAL] ==========================================================")
            }

            // Printed whenever encoder diagnostics exist, without the request-count check used by
            // the periodic line.
            if (hSnap != null) {
                appendLine("[LIVE_CADENCE_FINAL] ----------- HARDWARE VIDEO ENCODER INPUT STATS -----------")
                appendLine("[LIVE_CADENCE_FINAL] totalEncodeRequests: ${hSnap.totalEncodeRequests}")
                appendLine("[LIVE_CADENCE_FINAL] acceptedFrames (OK): ${hSnap.acceptedFrames}")
                appendLine("[LIVE_CADENCE_FINAL] rejectedFrames (dropped): ${hSnap.rejectedFrames}")
                appendLine("[LIVE_CADENCE_FINAL]   - droppedNoBuffer (index == -1): ${hSnap.droppedNoBuffer}")
                appendLine("[LIVE_CADENCE_FINAL]   - droppedQueueFull (q > 2): ${hSnap.droppedQueueFull}")
                appendLine("[LIVE_CADENCE_FINAL]   - droppedResetFailed: ${hSnap.droppedResetFailed}")
                appendLine("[LIVE_CADENCE_FINAL]   - droppedOther: ${hSnap.droppedOther}")
                appendLine("[LIVE_CADENCE_FINAL] totalDequeueCalls: ${hSnap.totalDequeueCalls}")
                appendLine("[LIVE_CADENCE_FINAL] dequeueTimeoutUs: ${hSnap.dequeueTimeoutUs} us (${hSnap.dequeueTimeoutUs / 1000} ms)")
                appendLine("[LIVE_CADENCE_FINAL] codecResetEvents: ${hSnap.codecResetCount}")
                appendLine("[LIVE_CADENCE_FINAL] lastDequeueIndex: ${hSnap.lastDequeueIndex}")
                appendLine("[LIVE_CADENCE_FINAL] currentQueueDepth: ${hSnap.currentQueueDepth}")
                appendLine("[LIVE_CADENCE_FINAL] lastEncodeDuration: ${"%.2f".format(hSnap.lastEncodeDurationNs / 1_000_000.0)} ms")
                appendLine("[LIVE_CADENCE_FINAL] lastDequeueWaitDuration: ${"%.2f".format(hSnap.lastDequeueDurationNs / 1_000_000.0)} ms")
                appendLine("[LIVE_CADENCE_FINAL] lastInterArrival: ${"%.2f".format(hSnap.lastInterArrivalNs / 1_000_000.0)} ms")
                appendLine("[LIVE_CADENCE_FINAL] lastVideoCodecStatus: ${hSnap.lastStatus}")
                appendLine("[LIVE_CADENCE_FINAL] ----------- HARDWARE VIDEO ENCODER OUTPUT STATS ----------")
                appendLine("[LIVE_CADENCE_FINAL] codecConfigOutputCount: ${hSnap.codecConfigOutputCount}")
                appendLine("[LIVE_CADENCE_FINAL] encodedImageOutputCount: ${hSnap.encodedImageOutputCount}")
                appendLine("[LIVE_CADENCE_FINAL] framesInFlightAtReset: ${hSnap.framesInFlightAtReset}")
                appendLine("[LIVE_CADENCE_FINAL] framesInFlightAtStop: ${hSnap.framesInFlightAtStop}")
                appendLine("[LIVE_CADENCE_FINAL] ==========================================================")
            }
        }
    }

    /**
     * Normalises a stats member to Long: Int and BigInteger are handled before the general Number
     * case, BigInteger.toLong keeps only the low 64 bits, other numbers truncate toward zero (7.9
     * gives 7), strings must parse as whole numbers ("1.5" gives null), and any other type gives
     * null.
     */
    private fun asLong(obj: Any?): Long? {
        return when (obj) {
            is Long -> obj
            is Int -> obj.toLong()
            is BigInteger -> obj.toLong()
            is Number -> obj.toLong()
            is String -> obj.toLongOrNull()
            else -> null
        }
    }

    /**
     * Normalises a stats member to Double; numeric strings parse, including exponent forms such as
     * "1e3" giving 1000.0, and anything else gives null.
     */
    private fun asDouble(obj: Any?): Double? {
        return when (obj) {
            is Double -> obj
            is Float -> obj.toDouble()
            is Number -> obj.toDouble()
            is String -> obj.toDoubleOrNull()
            else -> null
        }
    }

    /**
     * Normalises a stats member to Int; a Long is narrowed with toInt, so values beyond the Int
     * range wrap, and non-numeric strings give null.
     */
    private fun asInt(obj: Any?): Int? {
        return when (obj) {
            is Int -> obj
            is Number -> obj.toInt()
            is String -> obj.toIntOrNull()
            else -> null
        }
    }
}
