package com.obrotix.thrallvision.app.operator

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.app.SecureSessionStore
import com.obrotix.thrallvision.stubs.AndroidKeyStoreStandIn
import com.obrotix.thrallvision.stubs.OperatorVoiceServer
import com.obrotix.thrallvision.stubs.ThrallServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import java.time.Duration
import kotlin.math.sin

/** The stand-in servers, the settings pointing at them, a real-time microphone and a signed-in demo party. */
abstract class OperatorRig {
    lateinit var server: ThrallServer
    lateinit var voice: OperatorVoiceServer
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
    /** The microphone hears a loud tone until this time, silence after. */
    @Volatile var micLoudUntil = 0L

    @Before fun startStandIns() {
        AndroidKeyStoreStandIn.install()
        server = ThrallServer().start()
        voice = OperatorVoiceServer().start()
        prefs.edit().putString("server_url", server.baseUrl).putString("auth_base_url", "${server.baseUrl}/api/auth")
            .putString("tts_url", "${server.baseUrl}/api/voices/synthesize").putString("operator_ws_url", voice.url)
            .putString("thrallbaton_url", server.baseUrl).putBoolean("welcome_seen", true).commit()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(size / 32L) // 16 kHz s16 mono: 32 bytes a millisecond
                val loud = System.currentTimeMillis() < micLoudUntil
                for (i in 0 until size / 2) {
                    val v = if (loud) (4000 * sin(i / 3.0)).toInt() else 0
                    data[offset + 2 * i] = v.toByte(); data[offset + 2 * i + 1] = (v shr 8).toByte()
                }
                return size
            }
        })
    }

    @After fun stopStandIns() {
        voice.stop()
        server.stop()
    }

    fun signIn(grantMicrophone: Boolean = true) {
        val reply = server.auth.signIn("demo")
        SecureSessionStore(app).saveTokenPair(reply["accessToken"] as String, reply["refreshToken"] as String,
            reply["accessTokenExpiresAtEpochMilliseconds"] as Long)
        prefs.edit().putLong("party_id", 1001L).putBoolean("is_logged_in", true).commit()
        if (grantMicrophone) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /** The Operator service, created as Android would for the app's bind, and handed to that bind. */
    fun operatorService(): ServiceController<OperatorForegroundService> =
        Robolectric.buildService(OperatorForegroundService::class.java).create().also {
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, OperatorForegroundService::class.java), it.get().onBind(Intent()))
        }

    /** Delivers the service starts that the app asked for, in order. */
    fun deliverStarts(service: ServiceController<OperatorForegroundService>) {
        var id = 100
        while (true) service.withIntent(shadowOf(app).nextStartedService ?: return).startCommand(0, id++)
    }

    fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun waitFor(what: String, timeoutMs: Long = 8000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!check()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
