/*
 * Runs a synthetic preview loop until the coroutine is cancelled, drawing a 640x480 test-pattern
 * bitmap about every 40 ms. Each frame is shown in the preview image and described in the UI text
 * views. It is then JPEG-compressed and handed to the activity's active frame sink as a
 * ThrallVisionFrame. The finally block stops SignalR streaming whenever the loop ends, including
 * on cancellation.
 */
package com.obrotix.thrallvision.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.streamFallbackPreview(activity: MainActivity) {
    try { activity.previewPlaceholder.visibility = View.GONE; activity.cameraPreviewImage.visibility = View.VISIBLE
        val startTime = System.currentTimeMillis(); var frameCount = 0
        while (isActive) { frameCount++; val elapsed = System.currentTimeMillis() - startTime
            // Average FPS since the start. For example, frame 25 after 1000 ms gives 25.0. When no
            // time has elapsed yet, 24.0 is shown.
            val fps = if (elapsed > 0) frameCount * 1000.0 / elapsed else 24.0
            val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888); val canvas = Canvas(bitmap); val paint = Paint()
            paint.color = Color.DKGRAY; paint.style = Paint.Style.FILL; canvas.drawRect(0f, 0f, 640f, 480f, paint)
            paint.color = Color.GRAY; paint.strokeWidth = 2f
            // Three horizontal lines at 120-pixel steps and three vertical lines at 160-pixel
            // steps divide the frame into a 4x4 grid.
            for (i in 1..3) { canvas.drawLine(0f, i * 120f, 640f, i * 120f, paint); canvas.drawLine(i * 160f, 0f, i * 160f, 480f, paint) }
            paint.color = Color.GREEN; paint.textSize = 24f; paint.isAntiAlias = true
            canvas.drawText("ThrallVISION Phone Fallback Camera", 30f, 60f, paint); paint.color = Color.WHITE; paint.textSize = 20f
            canvas.drawText("Source: Front/Back Simulated Lens", 30f, 120f, paint); canvas.drawText("Frames: $frameCount", 30f, 170f, paint)
            canvas.drawText("FPS: ${"%.1f".format(fps)}", 30f, 220f, paint); canvas.drawText("Resolution: 640x480 (YUV420 Equivalent)", 30f, 270f, paint)
            // The indicator alternates between red on even frames and dark gray on odd frames, so
            // it blinks.
            paint.color = if (frameCount % 2 == 0) Color.RED else Color.DKGRAY; canvas.drawCircle(580f, 60f, 15f, paint)
            activity.cameraPreviewImage.setImageBitmap(bitmap)
            activity.liveOperatorPresenter.onLegacyPhoneFallbackTransmission()
            activity.previewSourceTextView.text = "Preview Source: Fallback phone camera"
            activity.previewFramesTextView.text = "Frames: $frameCount"; activity.previewFpsTextView.text = "FPS: ${"%.1f".format(fps)}"
            activity.previewResolutionTextView.text = "Resolution: 640x480"; activity.previewSelectedGlassesTextView.text = "Selected Glasses: None"
            activity.previewFormatTextView.text = "Camera Format: YUV420 Raw (Simulated)"
            activity.telemetryTextView.text = "Frames: $frameCount | Size: 460800 Bytes | FPS: ${"%.1f".format(fps)} | Res: 640x480 | TS: ${System.currentTimeMillis() * 1000L}"
            activity.previewRendererTextView.text = "Preview Renderer: phone camera (bypassed)"; activity.previewRendererTextView.setTextColor(Color.parseColor("#17a2b8"))
            // Uses JPEG quality 40. The frame records the compressed byte count, not the raw
            // bitmap size.
            val stream = ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream); val bytes = stream.toByteArray()
            val frame = ThrallVisionFrame(System.nanoTime() / 1000L, 640, 480, "JPEG", bytes.size, frameCount, System.currentTimeMillis(), true, bytes)
            // Logs on frames 1, 31, 61 and so on.
            activity.activeFrameSink.onFrame(frame); if (frameCount % 30 == 1) activity.log("[FALLBACK] Frame received count=$frameCount fps=${"%.1f".format(fps)}")
            // Each iteration suspends here, and this is also the point where cancellation ends the
            // loop.
            delay(40)
        } } finally { activity.stopSignalRStreaming() }
}
