package com.obrotix.thrallvision.app.operator

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * The background wake-phrase listener of the armed Operator, on the phone's SpeechRecognizer: it
 * listens in rounds and calls [onWakePhraseDetected] when a result holds [WAKE_PHRASE]; any other
 * result, silence or error starts the next round. Every call may come from any thread; the
 * recognizer is only touched on the main thread.
 */
class OperatorWakeDetector(
    private val context: Context,
    private val onLog: (String) -> Unit,
    private val onWakePhraseDetected: () -> Unit
) {
    companion object {
        const val WAKE_PHRASE = "operator"
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    @Volatile private var listening = false

    fun startListening() = onMain {
        listening = true
        listenRound()
    }

    fun pause() = onMain {
        listening = false
        recognizer?.cancel()
        onLog("[WAKE] Paused.")
    }

    fun resume() = startListening()

    fun stop() = pause()

    fun release() = onMain {
        listening = false
        recognizer?.destroy()
        recognizer = null
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private fun listenRound() {
        if (!listening) return
        val r = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also {
            it.setRecognitionListener(listener)
            recognizer = it
        }
        r.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        })
        onLog("[WAKE] Listening for \"$WAKE_PHRASE\".")
    }

    /** True (and the wake fired) when one of the bundle's hypotheses holds the wake phrase. */
    private fun checkForWake(results: Bundle?): Boolean {
        val heard = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()
        if (!listening || heard.none { it.contains(WAKE_PHRASE, ignoreCase = true) }) return false
        onLog("[WAKE] Wake phrase heard: ${heard.first { it.contains(WAKE_PHRASE, ignoreCase = true) }}")
        listening = false
        recognizer?.cancel()
        onWakePhraseDetected()
        return true
    }

    private val listener = object : RecognitionListener {
        override fun onResults(results: Bundle?) {
            if (!checkForWake(results)) listenRound()
        }
        override fun onPartialResults(partialResults: Bundle?) {
            checkForWake(partialResults)
        }
        override fun onError(error: Int) {
            // No match and speech timeouts end every quiet round; the next one starts at once.
            if (error != SpeechRecognizer.ERROR_NO_MATCH && error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                onLog("[WAKE] Recognizer error $error; listening again.")
            }
            mainHandler.postDelayed({ listenRound() }, 500L)
        }
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }
}
