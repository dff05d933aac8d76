/*
 * Suspends for the session's lifetime, logging every session state change without acting on it.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState

suspend fun collectSessionState(activity: MainActivity, session: DeviceSession) {
    session.state.collect { state: DeviceSessionState ->
        activity.log("MainActivity Session state: $state")
    }
}
