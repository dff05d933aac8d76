package com.obrotix.thrallvision.app.operator

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import com.obrotix.thrallvision.app.GeminiA2aClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch

/**
 * Joan Speech Coordinator
 * Serializes speech prompts through a queue and plays either pregenerated Joan clips or backend-synthesized audio.
 */
class JoanSpeechCoordinator(
    private val context: Context,
    private val getActiveA2aClient: () -> GeminiA2aClient?,
    private val onLog: (String) -> Unit,
    // Backend synthesis endpoint
    private val backendSynthesizeUrl: String = "https://voice-backend.example/api/voices/synthesize"
) {
    private val scope = CoroutineScope(Dispatchers.IO)
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    
    // The serialized queue
    private val speechQueue = Channel<SpeechRequest>(Channel.UNLIMITED)

    private var activeLatch: CountDownLatch? = null

    // Media player for the current MP3 playback
    private var mediaPlayer: MediaPlayer? = null
    private val client = OkHttpClient()


    init {
        onLog("[JOAN-SPEECH] JoanSpeechCoordinator initialized (Android TTS completely removed; Operator only).")

        startQueueProcessor()
    }

    // Start the worker coroutine that continuously processes queued speech requests
    private fun startQueueProcessor() {
        scope.launch {
            // This is the only consumer, so requests are handled one at a time. The loop ends when
            // release() closes the channel.
            for (request in speechQueue) {
                processSpeechRequest(request)
            }
        }
    }

    /**
     * Request that Joan speaks text with an optional pregenerated clip and durability status.
     */
    fun speak(
        text: String,
        pregeneratedResId: Int? = null,
        durability: PromptDurability = PromptDurability.TRANSIENT,
        onSpeechComplete: (() -> Unit)? = null
    ) {
        // The request enters the queue at once, so requests play in call order. trySend does not
        // fail on the unlimited channel until release() closes it.
        val request = SpeechRequest(
            text = text,
            pregeneratedResId = pregeneratedResId,
            durability = durability,
            onSpeechComplete = onSpeechComplete
        )
        speechQueue.trySend(request)
    }

    // Inner helper class to model speech queue items
    private data class SpeechRequest(
        val text: String,
        val pregeneratedResId: Int?,
        val durability: PromptDurability,
        val enqueuedAt: Long = System.currentTimeMillis(),
        val onSpeechComplete: (() -> Unit)? = null
    )

    // Process each queued speech, yielding to an active Gemini Live conversation
    private suspend fun processSpeechRequest(request: SpeechRequest) {
        // Enforce priority: Live Gemini conversation preempts/suppresses synthetic voice
        var a2aClient = getActiveA2aClient()
        /**
         * Only TRANSIENT prompts are dropped while Gemini Live holds conversational audio
         * priority. Other durabilities wait here, polling every 500 ms, and are never dropped.
         */
        while (a2aClient != null && a2aClient.hasConversationalAudioPriority) {
            if (request.durability == PromptDurability.TRANSIENT) {
                onLog("[JOAN-SPEECH] Dropping TRANSIENT prompt due to active Gemini Live conversation: ${request.text}")
                // The callback fires even for a dropped prompt, so callers waiting on it are
                // always released.
                request.onSpeechComplete?.invoke()
                return // drop transient synthetic speech when live chat is active
            }
            delay(500)
            a2aClient = getActiveA2aClient()
        }

        /**
         * This is a fresh one-shot latch for each request. Playback listeners, stopCurrentSpeech
         * and the failure paths count it down, and the await below blocks the single worker until
         * then, so only one clip plays at a time.
         */
        activeLatch = CountDownLatch(1)

        // 1. Play the pregenerated Joan clip if one was given
        if (request.pregeneratedResId != null) {
            onLog("[JOAN-SPEECH] Playing authentic Joan audio for prompt: ${request.text}")
            playLocalAudio(request.pregeneratedResId)
            // This await returns on completion, error, a stop() call, or a null player from
            // MediaPlayer.create.
            activeLatch?.await()
            request.onSpeechComplete?.invoke()
            return
        }

        // 2. Try dynamic synthesis from backend TTS
        try {
            val jsonBody = JSONObject().apply {
                put("text", request.text)
            }
            val reqBody = RequestBody.create(
                "application/json".toMediaTypeOrNull(),
                jsonBody.toString()
            )
            val req = Request.Builder()
                .url(backendSynthesizeUrl)
                .post(reqBody)
                .build()

            // This is a blocking call on the worker thread. Later queued requests wait for it. A
            // non-2xx response falls through to the skip-and-complete path below.
            val res = client.newCall(req).execute()
            if (!res.isSuccessful) {
                onLog("[JOAN-SPEECH] Backend synthesis returned ${res.code}: ${res.message}")
                res.close()
            } else {
                val tempFile = File.createTempFile("joan_speech", ".mp3", context.cacheDir)
                // A null body writes an empty file. Any resulting playback failure goes to the
                // catch in playTempAudioFile, which deletes the file and counts down the latch.
                FileOutputStream(tempFile).use { it.write(res.body?.bytes() ?: byteArrayOf()) }
                
                // A stop() during the fetch has already counted this request's latch down, so
                // its clip is not played. The file is deleted here too, because stop() and
                // release() release the player without its listeners.
                if (activeLatch?.count != 0L) playTempAudioFile(tempFile)
                activeLatch?.await()
                tempFile.delete()
                request.onSpeechComplete?.invoke()
                return
            }
        } catch (e: Exception) {
            onLog("[JOAN-SPEECH] Backend synthesis failed: ${e.message}")
        }

        // 3. Local Android TTS fallback is permanently disabled for Operator
        onLog("[JOAN-SPEECH] Spoken TTS disabled. Skipped synthetic voice for: ${request.text}")
        activeLatch?.countDown()
        request.onSpeechComplete?.invoke()
    }

    // Play local MP3 resource
    private fun playLocalAudio(resId: Int) {
        try {
            requestTransientAudioFocus()
            val audioAttr = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            // MediaPlayer.create returns an already prepared player, or null on failure. The null
            // case is handled after start().
            mediaPlayer = MediaPlayer.create(context, resId, audioAttr, 0)
            mediaPlayer?.setOnCompletionListener {
                it.release()
                abandonAudioFocus()
                activeLatch?.countDown()
            }
            mediaPlayer?.setOnErrorListener { mp, _, _ ->
                mp.release()
                abandonAudioFocus()
                activeLatch?.countDown()
                true
            }
            mediaPlayer?.start()
            if (mediaPlayer == null) {
                abandonAudioFocus()
                activeLatch?.countDown()
            }
        } catch (e: Exception) {
            abandonAudioFocus()
            activeLatch?.countDown()
        }
    }

    // Play temporary MP3 file synthesized from backend
    private fun playTempAudioFile(file: File) {
        try {
            requestTransientAudioFocus()
            mediaPlayer = MediaPlayer().apply {
                setDataSource(file.absolutePath)
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                setOnCompletionListener {
                    it.release()
                    file.delete()
                    abandonAudioFocus()
                    activeLatch?.countDown()
                }
                setOnErrorListener { mp, _, _ ->
                    mp.release()
                    file.delete()
                    abandonAudioFocus()
                    activeLatch?.countDown()
                    true
                }
                // The listeners are attached before prepare and start, so completion and errors
                // delete the temp file and release the latch.
                prepare()
                start()
            }
        } catch (e: Exception) {
            file.delete()
            abandonAudioFocus()
            activeLatch?.countDown()
        }
    }

    private fun stopCurrentSpeech() {
        try {
            mediaPlayer?.apply {
                if (isPlaying) stop()
                release()
            }
            mediaPlayer = null
            // This releases the worker blocked in await so the queue moves on to the next request.
            activeLatch?.countDown()
        } catch (e: Exception) {
            onLog("[JOAN-SPEECH] Error stopping speech: ${e.message}")
        }
    }

    private fun requestTransientAudioFocus() {
        val audioAttr = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        // Transient focus that allows ducking lets other audio keep playing at a lower volume
        // while the prompt plays.
        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(audioAttr)
            .build()
        audioManager.requestAudioFocus(focusRequest)
    }

    private fun abandonAudioFocus() {
        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).build()
        audioManager.abandonAudioFocusRequest(focusRequest)
    }

    fun stop() {
        stopCurrentSpeech()
    }

    fun release() {
        stopCurrentSpeech()
        abandonAudioFocus()
        // Closing the queue ends the worker loop once any already queued requests have been taken.
        speechQueue.close()
    }
}
