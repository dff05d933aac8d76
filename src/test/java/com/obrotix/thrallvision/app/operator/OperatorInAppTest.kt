package com.obrotix.thrallvision.app.operator

import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import com.obrotix.thrallvision.app.MainActivity.OperatorConversationMode
import com.obrotix.thrallvision.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class OperatorInAppTest : OperatorRig() {

    private fun switchIn(view: View): Switch? = view as? Switch
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { switchIn(g.getChildAt(it)) } }

    private fun spoken() = server.requests("/api/voices/synthesize").map { com.google.gson.JsonParser.parseString(it.body).asJsonObject["text"].asString }

    @Test fun roleChooserSwitchRunsTheLaunchGuideWhileJoanStaysQuiet() {
        signIn()
        val activity = startApp()
        val guideSwitch = switchIn(activity.journeyController.welcomeScreenLayout)!!
        guideSwitch.isChecked = false
        guideSwitch.isChecked = true
        waitFor("the guide's call") { activity.a2aClient?.hasConversationalAudioPriority == true }
        assertEquals(OperatorConversationMode.LAUNCH_GUIDE, activity.activeOperatorConversationMode)
        val call = voice.lastCall!!

        var heldBack = false
        activity.joanSpeechCoordinator.speak("Pick a role.") { heldBack = true }
        activity.journeyController.beginEntryRoleSelection("Watcher")
        waitFor("the guide to hear the page") { call.texts.any { "User has landed on the Watch'er dashboard" in it } && heldBack }
        assertEquals(emptyList<String>(), spoken())

        guideSwitch.isChecked = false
        waitFor("the guide to end") { call.closed && activity.a2aClient == null }
        assertNull(activity.activeOperatorConversationMode)
    }

    @Test fun joanSpeaksInOrderAndPromptsWaitOrDropByDurability() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        val activity = startApp()
        val joan = activity.joanSpeechCoordinator
        val done = CopyOnWriteArrayList<String>()
        joan.speak("Welcome.", R.raw.joan_welcome_orient) { done += "clip" }
        joan.speak("Second line.") { done += "second" }
        joan.speak("Third.") { done += "third" }
        waitFor("three prompts") { done.size == 3 }
        assertEquals(listOf("clip", "second", "third"), done)
        assertEquals(listOf("Second line.", "Third."), spoken())

        signIn()
        activity.triggerOperatorCall(OperatorConversationMode.HANDS_FREE)
        waitFor("the call") { activity.a2aClient?.isConnected == true }
        joan.speak("Dropped.") { done += "dropped" }
        joan.speak("Kept.", durability = PromptDurability.DURABLE) { done += "kept" }
        waitFor("the transient prompt to drop") { "dropped" in done }
        Thread.sleep(700)
        assertTrue("kept" !in done)
        activity.a2aClient!!.disconnect()
        waitFor("the durable prompt after the call") { "kept" in done }
        assertEquals(listOf("Second line.", "Third.", "Kept."), spoken())
    }

    @Test fun liveStatusShowsCaptureHubAndTransmissionEvidence() {
        signIn()
        val activity = startApp()
        waitFor("the hub") { "hub READY" in activity.operatorStatusTextView.text }
        activity.liveOperatorPresenter.onCaptureEvidence(true, "Ray-Ban Meta")
        activity.liveOperatorPresenter.onTransmissionEvidence(true, "Connected", "Live")
        waitFor("live") { activity.operatorStatusTextView.text == "Operator: capture READY, hub READY, LIVE (Ray-Ban Meta)" }
        activity.liveOperatorPresenter.onTransmissionEvidence(true, "Error", "Error")
        waitFor("failed") { activity.operatorStatusTextView.text == "Operator: capture READY, hub READY, FAILED (Ray-Ban Meta)" }
        assertEquals("Hands-free Operator: OFF", activity.operatorStateTextView.text)
    }
}
