/*
 * Reacts to each session state in turn. It records the state in the AtomicReference that
 * checkCreateSessionStability reads, logs it, and updates the operator presenter and the
 * active-session label on the UI thread. STARTED announces the connection and plays a chime. Every
 * other state stops SignalR streaming, and STOPPED can also clear the activity's active session.
 */
package com.obrotix.thrallvision.app

import android.graphics.Color

import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState

import java.util.concurrent.atomic.AtomicReference

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class CreateSessionStateCollector(private val latestSessionState: AtomicReference<DeviceSessionState?>, private val activity: MainActivity, private val session: DeviceSession) : FlowCollector<DeviceSessionState> {
    override suspend fun emit(value: DeviceSessionState) {
        // The state is stored first, so the stability check sees the newest state before the UI
        // work runs.
        latestSessionState.set(value)
        activity.log("MainActivity Session state: $value")
            activity.runOnUiThread {
                activity.liveOperatorPresenter.onCaptureEvidence(value == DeviceSessionState.STARTED, activity.userSelectedDeviceName)
                activity.activeSessionTextView.text = "Active Session: ${if (value == DeviceSessionState.STARTED) "Yes" else "No ($value)"}"
                activity.activeSessionTextView.setTextColor(if (value == DeviceSessionState.STARTED) Color.GREEN else Color.RED)
            }
        
        if (value == DeviceSessionState.STARTED) {
            activity.announceDeviceStatus("Video device connected successfully.")
            // The chime is launched in the lifecycle scope, so this collector does not wait for
            // it.
            activity.lifecycleScope.launch { playMetaConnectSuccessChime() }
            activity.log("[Session] Glasses connected; awaiting explicit Start Live ThrallCast.")
        } else {
            activity.stopSignalRStreaming()
            // Clears only when the stopped session is still the active one, so a STOPPED from an
            // older session cannot wipe a newer session's ids.
            if (value == DeviceSessionState.STOPPED && MainActivity.activeSession == session) {
                MainActivity.activeSession = null
                activity.activeSessionDeviceId = null
                activity.activeSessionDeviceStableId = null
                activity.log("[NATIVE-PROOF] activeSession cleared due to STOPPED state.")
            }
        }
    }
}
