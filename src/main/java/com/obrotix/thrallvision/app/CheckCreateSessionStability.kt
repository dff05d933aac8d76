package com.obrotix.thrallvision.app

import com.meta.wearable.dat.core.session.DeviceSessionState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

suspend fun checkCreateSessionStability(activity: MainActivity, startTime: Long, latestSessionState: Ref.ObjectRef<DeviceSessionState?>) {
    // The state is read once, after five seconds, so the reported duration is at least 5000 ms.
    delay(5000L)
    val duration = System.currentTimeMillis() - startTime
    if (latestSessionState.element == DeviceSessionState.STARTED) {
        activity.log("[NATIVE-PROOF] createSession stableSuccess=true stabilityMs=$duration")
    } else {
        // Null means the flow never emitted a state.
        val endState = if (latestSessionState.element == null) "SESSION_INACTIVE" else latestSessionState.element.toString()
        activity.log("[NATIVE-PROOF] createSession stableSuccess=false reason=$endState stabilityMs=$duration")
    }
}
