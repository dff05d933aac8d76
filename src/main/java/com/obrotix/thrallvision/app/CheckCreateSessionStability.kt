/*
 * Waits five seconds after a session is created, then reads the latest state shared with the
 * session-state collector and logs whether the session is still STARTED.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.core.session.DeviceSessionState

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.delay

suspend fun checkCreateSessionStability(activity: MainActivity, startTime: Long, latestSessionState: AtomicReference<DeviceSessionState?>) {
    delay(5000L)
    // The duration runs from startTime, so it includes the five-second wait.
    val duration = System.currentTimeMillis() - startTime
    if (latestSessionState.get() == DeviceSessionState.STARTED) {
        activity.log("[NATIVE-PROOF] createSession stableSuccess=true stabilityMs=$duration")
    } else {
        // A null reference means no state has been recorded yet, and it is reported as
        // SESSION_INACTIVE.
        val endState = if (latestSessionState.get() == null) "SESSION_INACTIVE" else latestSessionState.get().toString()
        activity.log("[NATIVE-PROOF] createSession stableSuccess=false reason=$endState stabilityMs=$duration")
    }
}
