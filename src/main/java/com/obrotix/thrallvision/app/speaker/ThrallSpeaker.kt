package com.obrotix.thrallvision.app.speaker

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log

/**
 * Short spoken feedback through the phone's own TextToSpeech. Text asked for before the engine is
 * ready is kept and spoken, in order, once it is.
 */
class ThrallSpeaker(context: Context) {
    private var ready = false
    private val waiting = mutableListOf<String>()
    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        synchronized(this) {
            ready = status == TextToSpeech.SUCCESS
            if (!ready) Log.w("ThrallSpeaker", "TextToSpeech init failed ($status)")
            else waiting.forEach(::say)
            waiting.clear()
        }
    }

    fun speak(text: String) = synchronized(this) {
        if (ready) say(text) else waiting.add(text)
    }

    private fun say(text: String) {
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, "thrall-${System.nanoTime()}")
    }

    fun shutdown() {
        tts.stop()
        tts.shutdown()
    }
}
