/*
 * Robolectric tests check the Operator voice features inside MainActivity: the guide switch on the
 * welcome screen, Joan's queued speech and how it yields to an Operator call, stopping while a
 * clip is fetched, tool calls that navigate by role, and the status line built from presenter
 * evidence. host(), server and voice set up the stub server and the fake voice call that each test
 * inspects. What Joan said is read back from the text posted to the synthesize endpoint, in
 * request order.
 */
package com.obrotix.thrallvision.app.operator

import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import com.obrotix.thrallvision.app.MainActivity.OperatorConversationMode
import com.obrotix.thrallvision.app.R
import com.obrotix.thrallvision.app.launch
import com.obrotix.thrallvision.app.navigation.NavigationDestination
import com.obrotix.thrallvision.app.saveSession
import com.obrotix.thrallvision.app.tap
import com.obrotix.thrallvision.app.waitUntil
import com.obrotix.thrallvision.stubs.JoanTts
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class OperatorInAppTest : OperatorRig() {

    /**
     * Depth-first search for the first Switch in a view tree; null when there is none.
     */
    private fun switchIn(view: View): Switch? = view as? Switch
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { switchIn(g.getChildAt(it)) } }

    /**
     * Only lines sent for synthesis appear here; a bundled raw clip never does.
     */
    private fun spoken() = server.requests("/api/voices/synthesize").map { com.google.gson.JsonParser.parseString(it.body).asJsonObject["text"].asString }

    @Test fun roleChooserSwitchRunsTheLaunchGuideWhileJoanStaysQuiet() {
        host()
        saveSession(server)
        val activity = launch().get()
        val guideSwitch = switchIn(activity.journeyController.welcomeScreenLayout)!!
        guideSwitch.isChecked = false
        // Switching off and then on makes a checked change fire whatever the starting state was.
        guideSwitch.isChecked = true
        waitUntil { activity.a2aClient?.hasConversationalAudioPriority == true }
        assertEquals(OperatorConversationMode.LAUNCH_GUIDE, activity.activeOperatorConversationMode)
        val call = voice.lastCall!!

        var heldBack = false
        // Joan speaks while the guide call holds audio priority, and the callback must still run
        // even though nothing reaches synthesis.
        activity.joanSpeechCoordinator.speak("Pick a role.") { heldBack = true }
        activity.journeyController.beginEntryRoleSelection("Watcher")
        // Choosing the Watcher role sends the guide a message that the user landed on the Watch'er
        // dashboard.
        waitUntil { call.texts.any { "User has landed on the Watch'er dashboard" in it } && heldBack }
        assertEquals(emptyList<String>(), spoken())

        guideSwitch.isChecked = false
        // Unchecking closes the call and clears both the client and the conversation mode.
        waitUntil { call.closed && activity.a2aClient == null }
        assertNull(activity.activeOperatorConversationMode)
    }

    @Test fun joanSpeaksInOrderAndPromptsWaitOrDropByDurability() {
        host()
        val activity = launch().get()
        val joan = activity.joanSpeechCoordinator
        val done = CopyOnWriteArrayList<String>()
        // The first line plays a bundled clip, so only the next two reach synthesis, and the
        // callbacks run in the order the lines were queued.
        joan.speak("Welcome.", R.raw.joan_welcome_orient) { done += "clip" }
        joan.speak("Second line.") { done += "second" }
        joan.speak("Third.") { done += "third" }
        waitUntil { done.size == 3 }
        assertEquals(listOf("clip", "second", "third"), done)
        assertEquals(listOf("Second line.", "Third."), spoken())

        saveSession(server)
        activity.triggerOperatorCall(OperatorConversationMode.HANDS_FREE)
        waitUntil { activity.a2aClient?.hasConversationalAudioPriority == true }
        // During a call a default prompt is dropped at once. A DURABLE one waits: after 700 ms it
        // still has not run, and it plays only after the call disconnects.
        joan.speak("Dropped.") { done += "dropped" }
        joan.speak("Kept.", durability = PromptDurability.DURABLE) { done += "kept" }
        waitUntil { "dropped" in done }
        Thread.sleep(700)
        assertTrue("kept" !in done)
        activity.a2aClient!!.disconnect()
        waitUntil { "kept" in done }
        assertEquals(listOf("Second line.", "Third.", "Kept."), spoken())
    }

    @Test fun stopWhileJoansClipIsFetchedSkipsThatClipSoClipsNeverOverlap() {
        host()
        val joan = launch().get().joanSpeechCoordinator
        val fetched = CountDownLatch(1)
        // The synthesize route blocks until the latch opens, so the first fetch is still in flight
        // when stop() is called.
        server.post("/api/voices/synthesize") { fetched.await(10, TimeUnit.SECONDS); MockResponse().setBody(Buffer().write(JoanTts.silentMp3(500))) }
        val players = CopyOnWriteArrayList<ShadowMediaPlayer>()
        // Records each MediaPlayer created, to count how many clips actually played.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val done = CopyOnWriteArrayList<String>()
        joan.speak("First.") { done += "first" }
        joan.speak("Second.") { done += "second" }
        waitUntil { spoken().isNotEmpty() }
        joan.stop()
        fetched.countDown()
        waitUntil { done.size == 2 }
        assertEquals(listOf("First.", "Second."), spoken())
        // Both lines were requested and both callbacks ran, yet only one player was created, so
        // the clip fetched across stop() was not played over the next one.
        assertEquals(1, players.size)
    }

    @Test fun inAppCallAnswersItsToolsAndNavigatesToTheNamedRole() {
        host()
        saveSession(server)
        val activity = launch().get()
        activity.onNavigate(NavigationDestination.OPERATOR_CHAT)
        activity.tap("Talk to the Operator")
        waitUntil { voice.lastCall?.socket != null }
        val call = voice.lastCall!!
        // One tool call names the role, and the other omits role_name; their answers must be
        // success true and false.
        val answers = listOf(call.toolCall("navigate_to_role", mapOf("role_name" to "Watch'er")), call.toolCall("navigate_to_role"))
        waitUntil { answers.all { it in call.toolResponses } }
        assertEquals(listOf(true, false), answers.map { call.toolResponses[it]!!.get("success").asBoolean })
        waitUntil { activity.roleTextView.text == "Role: Watch'er" }
    }

    @Test fun liveStatusShowsCaptureHubAndTransmissionEvidence() {
        host()
        saveSession(server)
        val activity = launch().get()
        // The hub is ready first, and then capture and transmission evidence are given straight to
        // the presenter.
        waitUntil { "hub READY" in activity.operatorStatusTextView.text }
        activity.liveOperatorPresenter.onCaptureEvidence(true, "Ray-Ban Meta")
        activity.liveOperatorPresenter.onTransmissionEvidence(true, "Connected", "Live")
        waitUntil { activity.operatorStatusTextView.text == "Operator: capture READY, hub READY, LIVE (Ray-Ban Meta)" }
        activity.liveOperatorPresenter.onTransmissionEvidence(true, "Error", "Error")
        waitUntil { activity.operatorStatusTextView.text == "Operator: capture READY, hub READY, FAILED (Ray-Ban Meta)" }
        // A live transmission does not switch on the hands-free Operator.
        assertEquals("Hands-free Operator: OFF", activity.operatorStateTextView.text)
    }
}
