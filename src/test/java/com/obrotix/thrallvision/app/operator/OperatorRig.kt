package com.obrotix.thrallvision.app.operator

import android.content.ComponentName
import android.content.Intent
import com.obrotix.thrallvision.app.endApp
import com.obrotix.thrallvision.app.prepareHost
import com.obrotix.thrallvision.app.prefs
import com.obrotix.thrallvision.stubs.OperatorVoiceStandIn
import com.obrotix.thrallvision.stubs.ThrallServer
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.sin

/** The host (stand-in servers, settings) with a real-time microphone, and the Operator service as Android runs it. */
abstract class OperatorRig {
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = prefs()
    lateinit var server: ThrallServer
    val voice: OperatorVoiceStandIn get() = server.voice
    /** The microphone hears a loud tone until this time, silence after. */
    @Volatile var micLoudUntil = 0L

    fun host(grantPermissions: Boolean = true) {
        server = prepareHost(grantPermissions)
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

    @After fun stopHost() {
        endApp(if (::server.isInitialized) server else null)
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
}
