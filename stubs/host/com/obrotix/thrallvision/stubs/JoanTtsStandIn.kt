// Stand-in for Joan's text-to-speech backend (not the real one): POST /api/voices/synthesize with
// {"text": ...} answers with an MP3 clip (audio/mpeg, as JoanSpeechCoordinator saves and plays it)
// of silence whose length follows the text: 60 ms per character, at least 0.3 s, at most 15 s.
// The clip is real MPEG-1 Layer III: 32 kHz mono 32 kbit/s frames of 144 bytes, 36 ms each.
package com.obrotix.thrallvision.stubs

import okhttp3.mockwebserver.MockResponse
import okio.Buffer

object JoanTts {
    const val MS_PER_CHAR = 60
    private const val FRAME_BYTES = 144
    private const val FRAME_MS = 36

    fun durationMsFor(text: String): Int = (text.length * MS_PER_CHAR).coerceIn(300, 15_000)

    /** Silent MP3 of about [durationMs]: frame header FF FB 18 C0, all-zero side info and main data. */
    fun silentMp3(durationMs: Int): ByteArray {
        val frames = (durationMs + FRAME_MS - 1) / FRAME_MS
        return ByteArray(frames * FRAME_BYTES).also { out ->
            for (f in 0 until frames) byteArrayOf(-1, -5, 0x18, -64).copyInto(out, f * FRAME_BYTES)
        }
    }

    /** Playing time of a clip made by [silentMp3] (e.g. for a Robolectric ShadowMediaPlayer MediaInfo). */
    fun durationMsOf(mp3: ByteArray): Int = mp3.size / FRAME_BYTES * FRAME_MS
}

internal fun ThrallServer.installJoanTts() = post("/api/voices/synthesize") { req ->
    val text = req.string("text")?.trim().orEmpty()
    if (text.isEmpty()) err(400, "text required")
    else MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(Buffer().write(JoanTts.silentMp3(JoanTts.durationMsFor(text))))
}
