package com.obrotix.thrallvision.app

/**
 * One camera frame handed through the app: packed I420/NV21 bytes, or a compressed frame
 * (HEVC or JPEG) when [isCompressed]. Metadata key "isCodecConfig"="true" marks HEVC parameter sets.
 */
class ThrallVisionFrame(
    val timestampUs: Long,
    val width: Int,
    val height: Int,
    val format: String,
    val bufferSize: Int,
    val sequenceNumber: Int,
    val captureTimeMs: Long,
    val isCompressed: Boolean,
    val bufferBytes: ByteArray,
    val captureFrameId: Long = 0L,
    val metadata: Map<String, String> = emptyMap()
)

interface ThrallVisionFrameSink {
    fun onFrame(frame: ThrallVisionFrame)
}

/**
 * What the WebRTC transport shows on screen.
 */
data class WebRtcTransportState(
    val transportMode: String = "Disabled",
    val signalingUrl: String = "",
    val sessionCode: String = "",
    val sessionStatus: String = "Not connected",
    val iceStatus: String = "--",
    val peerStatus: String = "--",
    val liveStatus: String = "Off",
    val updatedAtMs: Long = 0L,
    val detail: String = "--"
)

/**
 * The requested video settings next to what the SDK reports while publishing.
 */
data class StreamQualityTelemetry(
    val requestedWidth: Int,
    val requestedHeight: Int,
    val requestedFps: Int,
    val requestedBitrateKbps: Int,
    val videoBitrate: Long?,
    val audioBitrate: Long?,
    val packetLossPercent: Float?,
    val rttMs: Long?,
    val jitterMs: Long?,
    val encodedFps: Long?,
    val codec: String?,
    val audioRoute: String?
)

/**
 * A copied frame payload that a diagnostics probe drops locally instead of sending.
 */
data class WebRtcLocalDropProbePacket(
    val source: String,
    val frameIndex: Int,
    val width: Int,
    val height: Int,
    val format: String,
    val timestampUs: Long,
    val sourceBufferSize: Int,
    val payloadByteCount: Int,
    val payloadCopied: Boolean,
    val payloadZeroed: Boolean,
    val droppedLocally: Boolean,
    var payload: ByteArray?
)

/**
 * A copied frame payload queued by the queue-drain probe and drained without sending.
 */
typealias WebRtcLocalQueueDrainProbePacket = WebRtcLocalDropProbePacket

/**
 * A See'er's last known position, as the hub method GetAllActiveSeeErs returns it.
 */
data class SeeErLocationDto(val partyId: Long = 0, val latitude: Double = 0.0, val longitude: Double = 0.0, val isThrallCasting: Boolean = false)

/**
 * The video sender's figures from one WebRTC stats report (null where the report lacks them).
 */
data class WebRtcSenderStatsSnapshot(
    val timestampMs: Long,
    val framesEncoded: Long? = null,
    val framesSent: Long? = null,
    val keyFramesEncoded: Long? = null,
    val hugeFramesSent: Long? = null,
    val bytesSent: Long? = null,
    val packetsSent: Long? = null,
    val retransmittedPacketsSent: Long? = null,
    val retransmittedBytesSent: Long? = null,
    val nackCount: Long? = null,
    val pliCount: Long? = null,
    val firCount: Long? = null,
    val qpSum: Long? = null,
    val framesInput: Long? = null,
    val currentFps: Double? = null,
    val frameWidth: Int? = null,
    val frameHeight: Int? = null,
    val qualityLimitationReason: String? = null,
    val qualityLimitationDurations: String? = null,
    val qualityLimitationResolutionChanges: Long? = null,
    val targetBitrateBps: Double? = null,
    val totalEncodeTimeSeconds: Double? = null,
    val encoderImplementation: String? = null,
    val powerEfficientEncoder: Boolean? = null,
    val availableOutgoingBitrateBps: Double? = null,
    val currentRoundTripTimeSeconds: Double? = null,
    val remoteCandidateBytesSent: Long? = null,
    val remoteCandidatePacketsSent: Long? = null,
    val localCandidateType: String? = null,
    val localProtocol: String? = null,
    val remoteCandidateType: String? = null,
    val remoteProtocol: String? = null,
    val packetsLost: Long? = null,
    val jitterSeconds: Double? = null,
    val roundTripTimeSeconds: Double? = null,
    val fractionLost: Double? = null
)
