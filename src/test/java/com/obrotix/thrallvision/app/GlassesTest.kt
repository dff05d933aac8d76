package com.obrotix.thrallvision.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.ToneGenerator
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import com.meta.wearable.dat.camera.types.StreamError
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.WearablesSimulator
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.LinkState
import com.meta.wearable.dat.core.types.PermissionStatus
import com.meta.wearable.dat.core.types.RegistrationState
import com.meta.wearable.dat.core.types.ThermalLevel
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class GlassesTest {
    private lateinit var activity: MainActivity
    /**
     * The simulator's glasses that tests compare with activeSessionDeviceId and whose link and
     * thermal state they change.
     */
    private val glasses = DeviceIdentifier("sim-glasses-1")

    @Before
    fun setUp() {
        // Clears process-wide leftovers of the previous test: simulator devices and flags, the
        // static session and stream, the service's startup flag and recorded tones.
        WearablesSimulator.reset()
        MainActivity.activeSession = null
        MainActivity.activeStream = null
        NativeMetaProofService.startupDiagLogged = false
        ShadowToneGenerator.reset()
        // The journey's first permission request would otherwise still be open when the glasses ask for theirs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        activity = launch().get()
    }

    /** Stops the simulated glasses' frames once the test is over. */
    @After
    fun tearDown() { endApp(null); WearablesSimulator.reset() }

    /** Lets real time pass for the glasses stand-in while the main looper's clock moves 20 ms a step. */
    private fun waitFor(what: String, cond: () -> Boolean) {
        // Fails after ten seconds of wall-clock time, putting the activity log into the
        // IllegalStateException message.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; log:\n${log()}" }
            Thread.sleep(10)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        }
    }

    private fun log() = activity.logTextView.text.toString()

    /**
     * Depth-first walk of the view tree, returning every Button in child order.
     */
    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Clicks the first button whose text matches exactly; throws NoSuchElementException when none
     * does.
     */
    private fun click(label: String) = buttons(activity.window.decorView).first { it.text.toString() == label }.performClick()

    private fun register() {
        // The SDK is initialized before registration starts; the wait reads the activity's latest
        // registration state.
        activity.ensureSdkInitialized()
        activity.startRegistration()
        waitFor("registration") { activity.latestRegistrationState == RegistrationState.REGISTERED }
    }

    private fun connect() {
        click("Connect Glasses")
        waitFor("session") { activity.activeSessionTextView.text == "Active Session: Yes" }
    }

    private fun proofRun() {
        click("Glasses camera: 15 s proof run")
        waitFor("frames") { activity.frameCount >= 3 }
    }

    /**
     * Bluetooth scan and connect are the nearby-devices permissions that Choose capture device
     * otherwise stops to request.
     */
    private fun grantNearbyDevices() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    @Test
    fun registrationStateShowsAndGuidanceFollowsIt() {
        grantNearbyDevices()
        // With registration failing the SDK falls back to AVAILABLE; the wait watches the SDK
        // flow, so the looper is idled once more before the text view is read.
        WearablesSimulator.failRegistration = true
        click("Choose capture device")
        waitFor("refused registration") { Wearables.registrationState.value == RegistrationState.AVAILABLE }
        ShadowLooper.idleMainLooper()
        assertEquals("Registration State: AVAILABLE", activity.registrationStateTextView.text.toString())
        assertEquals(Color.RED, activity.registrationStateTextView.currentTextColor)
        assertEquals("Register this app with your glasses in the Meta AI app.", activity.guidanceTextView.text.toString())

        WearablesSimulator.failRegistration = false
        click("Choose capture device")
        waitFor("registered") { activity.registrationStateTextView.text == "Registration State: REGISTERED" }
        assertEquals(Color.GREEN, activity.registrationStateTextView.currentTextColor)
        assertEquals("Select your glasses or a phone camera.", activity.guidanceTextView.text.toString())
    }

    @Test
    fun pickersListGlassesAndTheSetupChoiceOpensTheGate() {
        click("Choose capture device")
        // Without the nearby permissions the click only requests them; Robolectric does not answer
        // requests, so the test grants them and hands the result back itself.
        val request = shadowOf(activity).lastRequestedPermission
        grantNearbyDevices()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        waitFor("nearby devices toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Nearby devices is ready") == true }

        // The device dropdown labels each device with its link state, while the setup picker lists
        // bare names after a prompt entry at index 0.
        val dropdown = (0 until activity.deviceDropdown.adapter.count).map { activity.deviceDropdown.adapter.getItem(it) }
        assertTrue(dropdown.toString(), "Ray-Ban Meta (simulated) (CONNECTED)" in dropdown)
        assertTrue(dropdown.toString(), "Oakley Meta HSTN (simulated) (DISCONNECTED)" in dropdown)
        val picker: Spinner = activity.vantageSetupGlassesSpinner
        assertEquals(listOf("Click here to choose your glasses", "Ray-Ban Meta (simulated)", "Oakley Meta HSTN (simulated)"),
            (0 until picker.adapter.count).map { picker.adapter.getItem(it) })

        activity.openLiveVantageGlassesSetup()
        val prefs = activity.getSharedPreferences("ThrallPrefs", 0)
        // Index 0 is the prompt: Continue stays disabled and nothing is stored; index 1 enables it
        // and stores the glasses' name under vantage_setup_input_selection.
        picker.onItemSelectedListener!!.onItemSelected(picker, null, 0, 0)
        assertFalse(activity.vantageSetupContinueButton.isEnabled)
        assertEquals(null, prefs.getString("vantage_setup_input_selection", null))
        picker.onItemSelectedListener!!.onItemSelected(picker, null, 1, 1)
        assertTrue(activity.vantageSetupContinueButton.isEnabled)
        assertEquals("Ray-Ban Meta (simulated)", prefs.getString("vantage_setup_input_selection", null))
    }

    @Test
    fun connectGlassesStartsTheSessionAndForgetsItWhenItStops() {
        // Before registration, connecting is expected to fail with a status message instead of
        // starting a session.
        click("Connect Glasses")
        assertTrue(activity.deviceStatusTextView.text.startsWith("Could not connect glasses"))
        register()
        connect()
        assertEquals(Color.GREEN, activity.activeSessionTextView.currentTextColor)
        assertTrue(activity.operatorStatusTextView.text.toString(), activity.operatorStatusTextView.text.contains("capture READY"))
        assertEquals(glasses, activity.activeSessionDeviceId)
        // The three tones are polled for before their order is checked: beep, prompt, then ack.
        waitFor("chime") { ShadowToneGenerator.getPlayedTones().size >= 3 }
        assertEquals(listOf(ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_PROP_PROMPT, ToneGenerator.TONE_PROP_ACK),
            ShadowToneGenerator.getPlayedTones().map { it.type() })
        // The stable-session log line is only expected after five more seconds of looper time.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertTrue(log().contains("createSession stableSuccess=true"))

        // Dropping the glasses' link alone must stop the session and clear its device id and
        // capture state.
        WearablesSimulator.setLinkState(glasses, LinkState.DISCONNECTED)
        waitFor("session stop") { MainActivity.activeSession == null }
        assertEquals("Active Session: No (STOPPED)", activity.activeSessionTextView.text.toString())
        assertEquals(null, activity.activeSessionDeviceId)
        assertTrue(activity.operatorStatusTextView.text.contains("capture UNAVAILABLE"))
    }

    @Test
    fun cameraPermissionLineFollowsTheSdk() {
        // Camera permission comes from the simulator; reopening the setup screen makes the
        // checklist read it again, going from DENIED in red to GRANTED.
        WearablesSimulator.permissionStatus = PermissionStatus.Denied
        activity.openLiveVantageGlassesSetup()
        waitFor("denied") { activity.checklistCameraPermissionText.text.contains("DENIED") }
        assertEquals(Color.RED, activity.checklistCameraPermissionText.currentTextColor)
        WearablesSimulator.permissionStatus = PermissionStatus.Granted
        activity.openLiveVantageGlassesSetup()
        waitFor("granted") { activity.checklistCameraPermissionText.text == "● Camera permission/readiness: GRANTED" }
    }

    @Test
    fun cameraStreamPreviewsSamplesAndStopsItselfAfterFifteenSeconds() {
        register()
        connect()
        // Sample mode captures three frames, logs each as sample frame n/3, and clears the active
        // stream when done.
        click("Glasses camera: 3 sample frames")
        waitFor("sample end") { log().contains("Sample mode captured 3 frames") }
        assertEquals(3, Regex("sample frame \\d/3").findAll(log()).count())
        assertEquals(null, MainActivity.activeStream)

        // Connects again, waiting until the session text reads Yes before the 15 s proof run.
        connect()
        proofRun()
        assertTrue(log().contains("frameReceived count=1 "))
        assertEquals(View.VISIBLE, activity.cameraPreviewImage.visibility)
        assertNotNull(activity.cameraPreviewImage.drawable)
        assertEquals("Resolution: 504x896", activity.previewResolutionTextView.text.toString())
        assertTrue(activity.previewFramesTextView.text.startsWith("Frames: "))
        // Fifteen seconds of looper time trigger the proof run's auto-stop, which exports a
        // diagnostics JSON; its path is read from the log after path=.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        assertTrue(log().contains("cleanupFull reason=15s auto-stop complete"))
        val path = log().lines().first { it.contains("diagnostics exported path=") }.substringAfter("path=")
        val json = JSONObject(File(path).readText())
        assertTrue(json.getBoolean("clearedVideoStream") && json.getBoolean("clearedDeviceSession"))
        assertTrue(json.getInt("frames") >= 3)
    }

    @Test
    fun startLivePovPreviewStreamsThroughTheProofService() {
        register()
        click("Start Live POV Preview")
        waitFor("dispatch") { log().contains("sendAction ACTION_START_VIDEO") }
        // Robolectric records started services without running them, so the test builds the
        // service from the recorded intent and delivers it with startCommand.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(NativeMetaProofService.ACTION_START_VIDEO, intent.action)
        Robolectric.buildService(NativeMetaProofService::class.java, intent).create().startCommand(0, 1)
        waitFor("service frames") { log().contains("[THRALLVISION] frameReceived count=3 ") }
    }

    @Test
    fun streamSupervisionRestartsOrTearsDown() {
        register()
        connect()
        proofRun()
        val first = MainActivity.activeStream
        WearablesSimulator.emitStreamError(StreamError.CRITICAL_STREAM_ERROR)
        // A critical error is expected to restart streaming: the active stream must be a different
        // object that delivers frames again.
        waitFor("restart") { MainActivity.activeStream.let { it != null && it !== first } && activity.frameCount > 0 }
        assertEquals(StreamError.CRITICAL_STREAM_ERROR, MainActivity.latestStreamError)

        // A thermal stream error stops the session instead of restarting it, with a toast naming
        // the cause.
        WearablesSimulator.emitStreamError(StreamError.THERMAL_HOT)
        // The old session has stopped before the next one connects.
        waitFor("thermal error teardown") { MainActivity.activeSession == null && activity.activeSessionTextView.text == "Active Session: No (STOPPED)" }
        assertEquals("Stream stopped by glasses: Overheating (THERMAL_HOT)", ShadowToast.getTextOfLatestToast())

        connect()
        proofRun()
        // A critical thermal level alone, without any stream error, also tears the session down.
        WearablesSimulator.setThermalLevel(glasses, ThermalLevel.CRITICAL)
        waitFor("thermal level teardown") { MainActivity.activeSession == null && activity.activeSessionTextView.text == "Active Session: No (STOPPED)" }
        assertEquals("Thermal High! Cool down glasses to prevent shutdown.", ShadowToast.getTextOfLatestToast())

        // The level goes back to NONE so the next connect starts from a normal temperature.
        WearablesSimulator.setThermalLevel(glasses, ThermalLevel.NONE)
        connect()
        proofRun()
        // Losing the link while streaming ends in full cleanup with the closed-flow reason and no
        // active stream.
        WearablesSimulator.setLinkState(glasses, LinkState.DISCONNECTED)
        waitFor("closed cleanup") { log().contains("cleanupFull reason=stream state closed flow") }
        assertEquals(null, MainActivity.activeStream)
    }

    @Test
    fun proofServiceReportsEachStepIntoTheActivityLog() {
        register()
        // One service instance takes every step; startId counts up from 1 with the step index.
        val service = Robolectric.buildService(NativeMetaProofService::class.java).create()
        // The second create replaces the first session, which stops; cleanup stops the second.
        listOf("INIT_SDK", "CHECK_REGISTRATION", "LIST_DEVICES", "CREATE_SESSION", "CREATE_SESSION", "START_VIDEO", "CLEANUP").forEachIndexed { i, step ->
            click("Proof service: $step")
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
            assertEquals("com.obrotix.thrallvision.app.ACTION_$step", intent.action)
            service.withIntent(intent).startCommand(0, i + 1)
            // Worked count for CREATE_SESSION: at index 3 the log must split into 2 pieces (one
            // stable session), at index 4 into 3 (two), so each create logs its own success.
            when (step) {
                "CREATE_SESSION" -> waitFor("stable session") { log().split("[THRALLVISION] createSession stableSuccess=true").size == i - 1 }
                "START_VIDEO" -> waitFor("frames") { log().contains("[THRALLVISION] frameReceived count=2 ") }
                else -> ShadowLooper.idleMainLooper()
            }
        }
        // deviceCount=2 matches the simulator's two glasses; createSession is logged as pending
        // before it turns stable.
        listOf("app started", "sdkInit pass", "isRegistered=true", "deviceCount=2", "createSession returned=pending",
            "videoStart pass").forEach { assertTrue(it, log().contains("[THRALLVISION] $it")) }
        assertTrue(log().contains("Cleanup finished."))
        // Polled rather than asserted once, since the last session must first finish stopping.
        waitFor("no session left") { Wearables.sessions.isEmpty() }
    }

    @Test
    fun liveVantageGlassesSetupOpensAfterItsDelay() {
        // The setup screen is expected between 700 and 800 ms after LiveVantage is chosen, hiding
        // the home container, with Continue disabled until glasses are picked.
        activity.onJourneyDestinationSelected("LiveVantage")
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS)
        assertEquals(View.GONE, activity.vantageSetupScreenLayout.visibility)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(View.VISIBLE, activity.vantageSetupScreenLayout.visibility)
        assertEquals(View.GONE, activity.consumerHomeContainer.visibility)
        assertFalse(activity.vantageSetupContinueButton.isEnabled)
    }
}
