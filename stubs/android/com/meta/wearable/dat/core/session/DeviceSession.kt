// Stand-in for Meta's Wearables Device Access Toolkit (mwdat 1.0.0): a session with simulated
// glasses that steps IDLE → STARTING → STARTED when started (STOPPED if the glasses are not
// connected) and STOPPING → STOPPED when stopped, closing its camera streams.
package com.meta.wearable.dat.core.session

import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.LinkState
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

enum class DeviceSessionState { IDLE, STARTING, STARTED, STOPPING, STOPPED }

class DeviceSession internal constructor(internal val device: DeviceIdentifier) {
    private val mutableState = MutableStateFlow(DeviceSessionState.IDLE)
    val state: StateFlow<DeviceSessionState> = mutableState.asStateFlow()

    /** Capabilities added to this session (camera streams); closed when the session stops. */
    internal val capabilities = CopyOnWriteArrayList<Closeable>()

    @Synchronized
    fun start() {
        if (mutableState.value != DeviceSessionState.IDLE) return
        mutableState.value = DeviceSessionState.STARTING
        Wearables.scope.launch {
            delay(Wearables.STEP_MS)
            if (Wearables.devicesMetadata[device]?.value?.linkState == LinkState.CONNECTED) {
                mutableState.compareAndSet(DeviceSessionState.STARTING, DeviceSessionState.STARTED)
            } else {
                stop()
            }
        }
    }

    @Synchronized
    fun stop() {
        val current = mutableState.value
        if (current == DeviceSessionState.STOPPING || current == DeviceSessionState.STOPPED) return
        mutableState.value = DeviceSessionState.STOPPING
        capabilities.forEach { it.close() }
        capabilities.clear()
        Wearables.scope.launch {
            delay(Wearables.STEP_MS)
            mutableState.value = DeviceSessionState.STOPPED
            Wearables.sessions.remove(this@DeviceSession)
        }
    }
}
