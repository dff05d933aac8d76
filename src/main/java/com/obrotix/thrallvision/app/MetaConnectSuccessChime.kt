package com.obrotix.thrallvision.app

import android.media.AudioManager
import android.media.ToneGenerator
import kotlinx.coroutines.delay

// Plays a short three-tone success chime on the notification stream, built
// from synthesized tones so no asset file is needed.
internal suspend fun playMetaConnectSuccessChime() {
    // Volume 85 on ToneGenerator's 0–100 scale.
    val toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85)
    val notes = intArrayOf(
        ToneGenerator.TONE_PROP_BEEP,
        ToneGenerator.TONE_PROP_PROMPT,
        ToneGenerator.TONE_PROP_ACK
    )
    val durations = intArrayOf(80, 90, 160)
    // Each gap is its tone's duration plus 10 ms (80→90, 90→100, 160→170), so each note ends
    // before the next starts.
    val gaps = longArrayOf(90L, 100L, 170L)
    // ToneGenerator.startTone() replaces whatever is currently playing rather
    // than queueing or mixing, so each note finishes before the next starts.
    try {
        notes.forEachIndexed { index, note ->
            toneGenerator.startTone(note, durations[index])
            delay(gaps[index])
        }
    } finally {
        // Released also when the caller is cancelled during a gap.
        toneGenerator.release()
    }
}
