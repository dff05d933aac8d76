/*
 * Suspends while collecting the session's state flow into a collector that updates the UI, the
 * active session and the shared latestSessionState reference.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState

import java.util.concurrent.atomic.AtomicReference

suspend fun observeCreateSessionState(activity: MainActivity, session: DeviceSession, latestSessionState: AtomicReference<DeviceSessionState?>) {
    session.state.collect(CreateSessionStateCollector(latestSessionState, activity, session))
}
