package com.obrotix.thrallvision.app

class FrameMetadataSink(private val onLog: (String) -> Unit) : ThrallVisionFrameSink {

    private var count = 0

    override fun onFrame(frame: ThrallVisionFrame) {
        // Logs frames 1 to 5, then 31, 61, 91 and so on; frame 1 also matches the modulo test.
        count++
        // Log the first five frames and every 30th frame to avoid flooding
        if (count % 30 == 1 || count <= 5) {
            onLog(
                "[NATIVE-PROOF] [METADATA-SINK] frame count=$count seq=${frame.sequenceNumber} ts=${frame.timestampUs} " +
                "w=${frame.width} h=${frame.height} format=${frame.format} size=${frame.bufferSize}"
            )
        }
    }
}
