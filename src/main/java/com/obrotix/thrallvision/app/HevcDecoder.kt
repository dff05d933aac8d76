/*
 * Decodes HEVC frames in MediaCodec's asynchronous mode on a dedicated handler thread. Each output
 * image is converted to NV21 and passed to onFrameDecoded with its width, height and presentation
 * time. The codec callback queues free input buffer indices, and pushFrame takes one, copies the
 * frame into it and queues it for decoding. start must be called before pushFrame has any effect;
 * stop releases the codec and thread and nulls the codec, so start can run again.
 */
package com.obrotix.thrallvision.app

import android.media.Image
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class HevcDecoder(
    private val width: Int,
    private val height: Int,
    private val onFrameDecoded: (ByteArray, Int, Int, Long) -> Unit
) {
    private var decoder: MediaCodec? = null
    private var decoderHandler: Handler? = null
    private var decoderThread: HandlerThread? = null
    /**
     * Set only after the codec has started; pushFrame checks it and does nothing while it is
     * false.
     */
    private var isConfigured = false
    /**
     * Shared between the decoder thread, which offers indices, and whichever thread calls
     * pushFrame, which polls them.
     */
    private val inputBufferIndices = LinkedBlockingQueue<Int>()

    fun start() {
        // A second start while a codec exists does nothing.
        if (decoder != null) return
        try {
            decoderThread = HandlerThread("HevcDecoderThread").apply {
                start()
                decoderHandler = Handler(looper)
            }

            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC)
            val format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_HEVC,
                width,
                height
            )
            decoder?.apply {
                // For asynchronous mode the callback has to be set before configure.
                setCallback(object : MediaCodec.Callback() {
                    override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                        // The free input buffers are kept here for pushFrame to fill.
                        inputBufferIndices.offer(index)
                    }

                    override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
                        val image = codec.getOutputImage(index)
                        if (image != null) {
                            val nv21Bytes = yuv420ToNv21(image)
                            onFrameDecoded(nv21Bytes, image.width, image.height, info.presentationTimeUs)
                        }
                        // The buffer is returned whether or not an image was obtained; false means
                        // it is not rendered to any surface.
                        codec.releaseOutputBuffer(index, false)
                    }

                    override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                        Log.d("HevcDecoder", "Output format changed to $format")
                    }

                    override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                        Log.e("HevcDecoder", "Decoder error: ${e.message}")
                    }
                }, decoderHandler)
                // No output surface is given, so decoded frames come back as Images through
                // getOutputImage.
                configure(format, null, null, 0)
                start()
            }
            isConfigured = true
            Log.d("HevcDecoder", "Started successfully")
        } catch (e: Exception) {
            Log.e("HevcDecoder", "Failed to start decoder: ${e.message}")
            // On failure, stop() releases whatever had been created before the exception.
            stop()
        }
    }

    fun pushFrame(bytes: ByteArray, timestampUs: Long) {
        if (!isConfigured || decoder == null) return
        try {
            // Waits up to 10 ms for an input buffer from onInputBufferAvailable; if none frees up,
            // the frame is dropped.
            val inputBufferIndex = inputBufferIndices.poll(10, TimeUnit.MILLISECONDS) ?: -1
            if (inputBufferIndex >= 0) {
                val inputBuffer = decoder?.getInputBuffer(inputBufferIndex)
                if (inputBuffer != null) {
                    inputBuffer.clear()
                    // A frame larger than the buffer makes put throw; the exception is caught
                    // below and the frame is lost.
                    inputBuffer.put(bytes)
                    decoder?.queueInputBuffer(
                        inputBufferIndex,
                        0,
                        bytes.size,
                        timestampUs,
                        0
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("HevcDecoder", "Error pushing frame: ${e.message}")
        }
    }

    fun stop() {
        try {
            // Cleared first so pushFrame stops touching the codec before it is stopped and
            // released.
            isConfigured = false
            decoder?.stop()
            // stop() drops the pending callbacks, so no index of this codec comes in after this.
            inputBufferIndices.clear()
            decoder?.release()
            decoder = null
            // quitSafely lets messages already queued on the thread finish before the looper ends.
            decoderThread?.quitSafely()
            decoderThread = null
            decoderHandler = null
        } catch (e: Exception) {
            Log.e("HevcDecoder", "Error stopping decoder: ${e.message}")
        }
    }

    private fun yuv420ToNv21(image: Image): ByteArray {
        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]

        val yBuffer = yPlane.buffer
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer

        val yLen = image.width * image.height

        // NV21 is a full-resolution Y plane followed by interleaved V/U at quarter resolution; for
        // example, 640×480 gives 307,200 + 153,600 = 460,800 bytes.
        val nv21Len = yLen + yLen / 2
        val nv21 = ByteArray(nv21Len)

        // Y rows are read at the plane's row stride, so padding past the width is left out.
        for (row in 0 until image.height) {
            yBuffer.position(row * yPlane.rowStride)
            yBuffer.get(nv21, row * image.width, image.width)
        }

        val uRowStride = uPlane.rowStride
        val vRowStride = vPlane.rowStride
        val uPixelStride = uPlane.pixelStride
        val vPixelStride = vPlane.pixelStride

        // Reading each chroma sample through the plane's own row and pixel strides handles both
        // planar layouts (pixel stride 1) and interleaved layouts (pixel stride 2).
        var pos = yLen
        for (row in 0 until image.height / 2) {
            for (col in 0 until image.width / 2) {
                val vPos = row * vRowStride + col * vPixelStride
                val uPos = row * uRowStride + col * uPixelStride
                // V is written before U in each pair, which is the order NV21 expects.
                nv21[pos++] = vBuffer.get(vPos)
                nv21[pos++] = uBuffer.get(uPos)
            }
        }
        return nv21
    }
}
