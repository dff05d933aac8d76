package com.obrotix.thrallvision.app.operator

import android.os.Bundle
import android.speech.SpeechRecognizer
import com.obrotix.thrallvision.app.GeminiA2aClient
import com.obrotix.thrallvision.app.waitUntil
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class OperatorRulesTest : OperatorRig() {

    @Test fun silenceReturnsTheBackgroundOperatorToStandbyButOnlyNudgesTheInAppGuide() {
        host()
        // host() must run first, since the `!!` throws when operator_ws_url is missing from the
        // settings; the 300 ms idle timeout keeps each wait short.
        fun call(standby: Boolean, ended: AtomicBoolean) = GeminiA2aClient(app, {}, {}, onTeardownComplete = { ended.set(true) },
            idleStandbyTimeoutMs = 300, standbyOnSilence = standby).also { it.connect(prefs.getString("operator_ws_url", null)!!, "token") }
        val backgroundEnded = AtomicBoolean()
        call(true, backgroundEnded)
        // The background call must close after silence without sending any text.
        waitUntil { backgroundEnded.get() && voice.calls[0].closed }
        assertEquals(emptyList<String>(), voice.calls[0].texts)

        val guideEnded = AtomicBoolean()
        val guide = call(false, guideEnded)
        // With standbyOnSilence off, the same silence sends a text nudge to the second call and
        // does not end it.
        waitUntil { voice.calls.size == 2 && voice.calls[1].texts.any { "The user has been silent" in it } }
        assertFalse(guideEnded.get())
        // Ends the guide call, which silence alone does not end.
        guide.disconnect()
    }

    @Test fun wakeDetectorListensAgainAfterOtherSpeechAndErrorsAndStopsWhenPaused() {
        val log = CopyOnWriteArrayList<String>()
        var woken = 0
        val detector = OperatorWakeDetector(app, { log += it }) { woken++ }
        detector.startListening()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        fun hear(text: String) = recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
        hear("what time is it")
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        // Three "Listening" lines: the first start, a restart after the non-wake phrase, and a
        // restart after the error.
        waitUntil { log.count { it.startsWith("[WAKE] Listening") } == 3 }
        assertEquals(0, woken)
        // The wake phrase counts even inside a longer utterance.
        hear("OK Operator, help")
        assertEquals(1, woken)
        // After a wake the detector is paused, so another wake phrase is ignored until resume().
        hear("operator")
        assertEquals(1, woken)
        detector.resume()
        hear("operator")
        assertEquals(2, woken)
        detector.release()
    }
}
