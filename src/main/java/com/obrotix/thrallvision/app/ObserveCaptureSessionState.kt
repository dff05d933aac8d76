/*
 * Suspends while collecting the session's state flow and passes each state to a collector that
 * only logs it.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.core.session.DeviceSession

suspend fun observeCaptureSessionState(activity: MainActivity, session: DeviceSession) {
    session.state.collect(CaptureSessionStateCollector(activity))
}
