/*
 * Logs each state from a device session's state flow through the activity's log, and does nothing
 * else.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.core.session.DeviceSessionState

import kotlinx.coroutines.flow.FlowCollector

class CaptureSessionStateCollector(private val activity: MainActivity) : FlowCollector<DeviceSessionState> {
    override suspend fun emit(value: DeviceSessionState) {
        activity.log("MainActivity Session state: $value")
    }
}
