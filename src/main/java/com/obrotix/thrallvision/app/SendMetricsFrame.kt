/*
 * Turns one frame into JPEG bytes, shows its size and an FPS estimate in the telemetry label, and
 * sends the bytes over SignalR for the active session. Any exception is logged rather than thrown.
 * The activity's isCompressingFrame flag is cleared on every path.
 */
package com.obrotix.thrallvision.app

import android.util.Log

fun sendMetricsFrame(activity: MainActivity, frame: ThrallVisionFrame, now: Long) {
    try {
        var jpegBytes: ByteArray? = null
        // A compressed frame passes through only when it is already JPEG. A compressed frame in
        // any other format leaves jpegBytes null, so nothing is shown or sent.
        if (frame.isCompressed && frame.format == "JPEG") {
            jpegBytes = frame.bufferBytes
        } else if (!frame.isCompressed) {
            jpegBytes = activity.compressYuvToJpeg(frame)
        }

        if (jpegBytes != null) {
            val size = jpegBytes.size.toDouble()
            // For example, 51200 bytes gives 50.0 KB.
            val sizeInKB = size / 1024.0
            val timeDiff = now - activity.lastFrameSentTimeMs
            // The estimate comes from the gap since lastFrameSentTimeMs: a 50 ms gap gives 20.0
            // FPS.
            val estimatedFPS = 1000.0 / timeDiff

            activity.runOnUiThread {
                activity.telemetryTextView.text = "Frames: ${activity.frameCount} | Size: ${String.format("%.1f", sizeInKB)} KB | FPS: ${String.format("%.1f", estimatedFPS)}"
            }
            
            activity.signalRManager.sendVideoFrame(activity.activeSessionId, jpegBytes)
        }
    } catch (e: Exception) {
        val msg = "Error in SignalR frame compression: ${e.message}"
        activity.runOnUiThread { activity.log(msg) }
        Log.e("NATIVE-PROOF", msg)
    } finally {
        activity.isCompressingFrame = false
    }
}
