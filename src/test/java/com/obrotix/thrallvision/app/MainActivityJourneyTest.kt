/*
 * Robolectric journey tests for MainActivity, from first launch with splash and permissions,
 * through sign-in, session restore, refresh and sign-out, to role cards, navigation and settings
 * that persist across restarts. Each test assigns server itself, directly or through
 * signedInAtChooser, because the shared stop hook passes it to endApp. Asynchronous steps are
 * awaited with waitUntil, or by idling the main looper or simulated time, before views and saved
 * preferences are asserted.
 */
package com.obrotix.thrallvision.app

import android.Manifest
import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.widget.Spinner
import com.obrotix.thrallvision.app.navigation.NavigationDestination
import com.obrotix.thrallvision.stubs.ThrallServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityJourneyTest {
    private lateinit var server: ThrallServer

    /**
     * Needs server assigned; a test that never sets it would fail here with an uninitialised
     * lateinit.
     */
    @After fun stop() = endApp(server)

    /**
     * With a saved session the launch skips login and lands on the role chooser.
     */
    private fun signedInAtChooser(): MainActivity {
        server = prepareHost()
        saveSession(server)
        val activity = launch().get()
        waitUntil { activity.journeyController.welcomeScreenLayout.visibility == View.VISIBLE }
        return activity
    }

    @Test fun firstStartPlaysSplashAndJoanThenAsksPermissions() {
        // Permissions not granted and welcome never seen, so the full first-start sequence runs.
        server = prepareHost(grantPermissions = false, welcomeSeen = false)
        val activity = launch().get()
        assertEquals(View.VISIBLE, activity.journeyController.welcomeExperienceLayout.visibility)
        assertTrue("brand sound plays", ShadowLog.getLogsForTag("ParticipantJourney").any { it.msg.contains("Glissando playing successfully") })
        // Three seconds of simulated time let the intro reach Joan's prompt.
        idleFor(3_000)
        waitUntil { activity.logTextView.text.contains("Playing authentic Joan audio for prompt: Welcome to ThrallVISION") }
        activity.tap("BEGIN")
        // Gives the welcome layout time to close before the permission request is read.
        idleFor(1_200)
        assertEquals(View.GONE, activity.journeyController.welcomeExperienceLayout.visibility)
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet()
        assertEquals(setOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO), asked)
        // Both results are -1, PackageManager.PERMISSION_DENIED; even then the flow continues to
        // login.
        activity.onRequestPermissionsResult(1, asked.toTypedArray(), intArrayOf(-1, -1))
        assertEquals(View.VISIBLE, activity.loginScreenLayout.visibility)
    }

    /**
     * A 401 keeps the user on login with its message; correct credentials lead to the chooser as
     * party 1001; an unreachable server shows the connection message.
     */
    @Test fun signInReachesChooserAndFailuresShowTheirMessages() {
        server = prepareHost()
        val activity = launch().get()
        activity.loginUsernameEditText.setText("demo")
        activity.loginPasswordEditText.setText("wrong")
        activity.tap("Sign in")
        waitUntil { activity.loginStatusTextView.text == NativeAuthContract.failureMessage(401) }
        assertEquals(View.VISIBLE, activity.loginScreenLayout.visibility)

        activity.loginPasswordEditText.setText("thrall-demo")
        activity.tap("Sign in")
        waitUntil { activity.journeyController.welcomeScreenLayout.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.loginScreenLayout.visibility)
        assertEquals(1001L, activity.authenticatedPartyIdOrNull())
        waitUntil { server.telemetryHub.isConnected(1001) }

        // The server is stopped before signing out, so the next sign-in cannot connect at all.
        server.stop()
        activity.signOut()
        waitUntil { activity.loginScreenLayout.visibility == View.VISIBLE }
        activity.loginPasswordEditText.setText("thrall-demo")
        activity.tap("Sign in")
        waitUntil { activity.loginStatusTextView.text == NativeAuthContract.connectionMessage() }
    }

    @Test fun savedSessionIsRestoredOrRefreshedAndSignOutReturnsToLogin() {
        val activity = signedInAtChooser()
        assertEquals(View.GONE, activity.loginScreenLayout.visibility)
        activity.signOut()
        waitUntil { activity.loginScreenLayout.visibility == View.VISIBLE }
        // Signing out calls logout once on the server and removes the stored refresh token.
        assertEquals(1, server.requests("/api/auth/logout").size)
        assertNull(activity.secureSessionStore.getRefreshToken())

        // An access token about to expire, with its refresh token: the start refreshes it.
        saveSession(server, expiresAt = System.currentTimeMillis() + 10_000)
        val restarted = launch().get()
        waitUntil { restarted.journeyController.welcomeScreenLayout.visibility == View.VISIBLE }
        // The near expiry makes startup refresh exactly once before reaching the chooser.
        assertEquals(1, server.requests("/api/auth/refresh").size)
        assertTrue(restarted.secureSessionStore.hasAuthenticatedSession())

        // A refresh the server refuses clears the session and leads to login.
        prefs().edit().putLong("access_token_expires_at", System.currentTimeMillis() + 10_000).commit()
        server.post("/api/auth/refresh") { com.obrotix.thrallvision.stubs.err(401, "Invalid or expired refresh token.") }
        val refused = launch().get()
        waitUntil { refused.loginScreenLayout.visibility == View.VISIBLE }
        assertNull(refused.secureSessionStore.getRefreshToken())
    }

    /**
     * Role cards store a role name that differs from their label and report it to the server;
     * See'er and Missions first ask for a capture device.
     */
    @Test fun roleCardsSaveRoleTellServerAndLeadOn() {
        val activity = signedInAtChooser()
        waitUntil { server.telemetryHub.isConnected(1001) }
        // The card labelled Watch'er stores Watcher.
        activity.tap("Watch'er")
        assertEquals("Watcher", prefs().getString("selected_role", null))
        assertEquals(View.VISIBLE, activity.consumerHomeContainer.visibility)
        waitUntil { server.partyRoles[1001] == "Watcher" }

        activity.onNavigate(NavigationDestination.ROLES)
        activity.tap("See'er")
        val chooser = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val labels = (0 until chooser.listView.adapter.count).map { chooser.listView.adapter.getItem(it).toString() }
        // The label list goes into the failure message so a missing device name shows what was
        // offered.
        assertTrue(labels.toString(), labels.contains("Ray-Ban Meta (simulated) (Connected)"))
        assertTrue(labels.containsAll(listOf("Phone rear camera", "Phone front camera")))
        // Choosing Phone front camera stores the device name as Front Camera.
        shadowOf(chooser).clickOnItem(labels.indexOf("Phone front camera"))
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs work posted to the main looper by the confirm button before preferences are read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Front Camera", prefs().getString("selected_device_name", null))
        assertEquals(View.VISIBLE, activity.rootScrollView.visibility)

        activity.onNavigate(NavigationDestination.ROLES)
        activity.tap("Missions")
        val remembered = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // With a device already saved, the next role offers to reuse it instead of listing
        // devices.
        assertEquals("Use your last capture device?", shadowOf(remembered).title)
        remembered.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.missionRunContainer.visibility)
        assertEquals("MissionRun", prefs().getString("selected_role", null))
    }

    /**
     * The bottom bar and the drawer each reach their screens, the video spinners save their
     * settings, and Back returns to the chooser before finishing.
     */
    @Test fun navigationReachesEachPlaceAndBackLeavesLast() {
        val activity = signedInAtChooser()
        activity.tap("Guest")
        assertEquals(View.VISIBLE, activity.bottomAppNavigationBar!!.visibility)
        val bar = activity.bottomAppNavigationBar as android.view.ViewGroup
        // Bottom bar items are matched by contentDescription, not by text.
        fun bottom(label: String) = (0 until bar.childCount).map(bar::getChildAt).first { it.contentDescription == label }.performClick()
        bottom("Live POV")
        assertEquals(View.VISIBLE, activity.rootScrollView.visibility)
        var opening = false
        activity.appDrawerLayout.addDrawerListener(object : androidx.drawerlayout.widget.DrawerLayout.SimpleDrawerListener() {
            // Any state other than 0, DrawerLayout.STATE_IDLE, means the drawer began to move.
            override fun onDrawerStateChanged(newState: Int) { opening = opening || newState != 0 }
        })
        bottom("More")
        assertTrue("More opens the drawer", opening)
        // Opened without animation so the drawer items can be tapped at once.
        activity.appDrawerLayout.openDrawer(android.view.Gravity.START, false)
        activity.tap("Home (Consumer)")
        assertEquals(View.VISIBLE, activity.consumerHomeContainer.visibility)
        for (label in listOf("Operator Chat", "Contacts", "Diagnostics", "Video Settings", "Audio Link")) {
            activity.appDrawerLayout.openDrawer(android.view.Gravity.START, false)
            activity.tap(label)
            assertEquals(label, View.VISIBLE, activity.rootScrollView.visibility)
        }
        val spinners = mutableListOf<Spinner>()
        fun collect(v: View) { if (v is Spinner) spinners += v; if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) } }
        collect(activity.appDrawerLayout)
        // Spinners are told apart by their first entry; the item at index 0 must save quality 30.
        spinners.first { it.adapter?.getItem(0) == "Low (30% Quality)" }.setSelection(0)
        // The item at index 4 must save a 500 ms frame interval.
        spinners.first { it.adapter?.getItem(0) == "15 FPS" }.setSelection(4)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(30, prefs().getInt("jpeg_quality", 0))
        assertEquals(500L, prefs().getLong("frame_interval_ms", 0))

        activity.appDrawerLayout.closeDrawer(android.view.Gravity.START, false)
        // The first Back returns to the chooser without finishing; the second finishes the
        // activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, activity.journeyController.welcomeScreenLayout.visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * Display names, session name and video settings must be restored after a full pause, stop and
     * destroy.
     */
    @Test fun nameFieldsSurviveRestart() {
        server = prepareHost()
        val first = launch()
        first.get().seeerDisplayNameEditText.setText("Ada")
        first.get().watcherDisplayNameEditText.setText("Grace")
        first.get().sessionNameEditText.setText("Harbour walk")
        first.get().onUpdateJpegCompression(60)
        first.get().onUpdateFpsLimit(142)
        first.pause().stop().destroy()
        val again = launch().get()
        assertEquals("Ada", again.seeerDisplayNameEditText.text.toString())
        assertEquals("Grace", again.watcherDisplayNameEditText.text.toString())
        assertEquals("Harbour walk", again.sessionNameEditText.text.toString())
        // Both settings are shown together, one per line, in the video settings summary.
        assertEquals("JPEG quality: 60%\nFrame interval: 142 ms", again.videoSettingsTextView.text.toString())
        assertEquals(60 to 142L, again.jpegQuality to again.frameIntervalMs)
        assertNotNull(again.journeyController)
    }
}
