// The host's part of a run (tests and the start command), as Android and the user would do it on a
// phone: the keystore stand-in installed, the permissions the user grants, the settings that point
// the app at the stand-in servers on this machine, and the simulated glasses reset. Not app code.
package com.obrotix.thrallvision.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import com.meta.wearable.dat.core.WearablesSimulator
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

object AppHost {
    val USER_PERMISSIONS = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.POST_NOTIFICATIONS
    )

    /** Starts a replacement server and points the app's settings at it. */
    fun prepare(grantPermissions: Boolean = true, server: ThrallServer = ThrallServer().start()): ThrallServer {
        AndroidKeyStoreStandIn.install()
        WearablesSimulator.reset()
        // The phone's media decoder: every clip the app plays decodes as one second of audio.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val app: Application = RuntimeEnvironment.getApplication()
        if (grantPermissions) shadowOf(app).grantPermissions(*USER_PERMISSIONS)
        app.getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE).edit()
            .putString("server_url", server.baseUrl)
            .putString("auth_base_url", "${server.baseUrl}/api/auth")
            .putString("tts_url", "${server.baseUrl}/api/voices/synthesize")
            .putString("operator_ws_url", server.baseUrl.replace("http://", "ws://") + "/api/ws-operator")
            .putString("thrallbaton_url", server.baseUrl)
            .putString("webrtc_signaling_url", server.baseUrl.replace("http://", "ws://") + "/WebRTCApp/websocket")
            .putString("webrtc_stun_uri", "stun:127.0.0.1:3478")
            .putString("sip_ws_url", server.baseUrl.replace("http://", "ws://") + "/sip")
            .putString("livelink_sip_uri", "sip:operator@127.0.0.1:${server.port}")
            .commit()
        return server
    }

    /** What the launcher does: the package's launch intent, and the activity that it names built from it. */
    fun launchFromLauncher(): ActivityController<out Activity> {
        val app: Application = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("The manifest declares no launcher activity")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
    }
}
