// Stand-in for Meta's Wearables Device Access Toolkit (mwdat 1.0.0): the SDK entry point,
// simulating registration with the Meta AI app, a list of paired glasses (name, link state,
// thermal level), device sessions and the camera permission. WearablesSimulator drives it in tests.
package com.meta.wearable.dat.core

import android.app.Activity
import android.content.Context
import com.meta.wearable.dat.core.selectors.DeviceSelector
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.Device
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.DeviceSessionError
import com.meta.wearable.dat.core.types.DeviceState
import com.meta.wearable.dat.core.types.DeviceType
import com.meta.wearable.dat.core.types.LinkState
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionError
import com.meta.wearable.dat.core.types.PermissionStatus
import com.meta.wearable.dat.core.types.RegistrationState
import com.meta.wearable.dat.core.types.WearablesError
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

object Wearables {
    /** Time one simulated step (registering, connecting, stopping) takes. */
    internal const val STEP_MS = 100L
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val sessions = CopyOnWriteArrayList<DeviceSession>()

    private val registration = MutableStateFlow(RegistrationState.UNAVAILABLE)
    private val deviceIds = MutableStateFlow<Set<DeviceIdentifier>>(emptySet())
    @Volatile private var metadata: Map<DeviceIdentifier, MutableStateFlow<Device>> = emptyMap()
    private var initialized = false
    private var nextDeviceNumber = 0

    val registrationState: StateFlow<RegistrationState> = registration.asStateFlow()
    val devices: StateFlow<Set<DeviceIdentifier>> = deviceIds.asStateFlow()
    val devicesMetadata: Map<DeviceIdentifier, StateFlow<Device>> get() = metadata

    /**
     * Starts with two simulated glasses, the first connected and the second disconnected, so a
     * fresh process has one device to select; the SDK instead lists the glasses actually paired
     * through the Meta AI app.
     */
    init {
        addDefaultDevices()
    }

    @Synchronized
    fun initialize(context: Context): DatResult<Unit, WearablesError> {
        if (initialized) return DatResult.failure(WearablesError.ALREADY_INITIALIZED)
        initialized = true
        registration.compareAndSet(RegistrationState.UNAVAILABLE, RegistrationState.AVAILABLE)
        return DatResult.success(Unit)
    }

    /** Simulates the round trip through the Meta AI app; WearablesSimulator.failRegistration refuses it. */
    fun startRegistration(activity: Activity) {
        if (!registration.compareAndSet(RegistrationState.AVAILABLE, RegistrationState.REGISTERING)) return
        scope.launch {
            delay(STEP_MS)
            val next =
                if (WearablesSimulator.failRegistration) RegistrationState.AVAILABLE else RegistrationState.REGISTERED
            registration.compareAndSet(RegistrationState.REGISTERING, next)
        }
    }

    fun createSession(deviceSelector: DeviceSelector): DatResult<DeviceSession, DeviceSessionError> {
        val device = deviceSelector.activeDevice() ?: return DatResult.failure(DeviceSessionError.NO_ELIGIBLE_DEVICE)
        return DatResult.success(DeviceSession(device).also { sessions += it })
    }

    suspend fun checkPermissionStatus(permission: Permission): DatResult<PermissionStatus, PermissionError> {
        if (metadata.values.none { it.value.linkState == LinkState.CONNECTED }) {
            return DatResult.failure(PermissionError.NO_DEVICE)
        }
        return DatResult.success(WearablesSimulator.permissionStatus)
    }

    /** Not in mwdat 1.0.0: the device's thermal level, emitted once per change. */
    fun getDeviceState(deviceIdentifier: DeviceIdentifier): Flow<DeviceState> =
        (metadata[deviceIdentifier] ?: emptyFlow()).map { DeviceState(it.thermalLevel) }.distinctUntilChanged()

    @Synchronized
    internal fun addDevice(device: Device): DeviceIdentifier {
        val id = DeviceIdentifier("sim-glasses-${++nextDeviceNumber}")
        metadata = metadata + (id to MutableStateFlow(device))
        deviceIds.value = metadata.keys
        return id
    }

    @Synchronized
    internal fun updateDevice(id: DeviceIdentifier, change: (Device) -> Device) {
        val flow = metadata[id] ?: return
        flow.value = change(flow.value)
        if (flow.value.linkState != LinkState.CONNECTED) sessions.filter { it.device == id }.forEach { it.stop() }
    }

    @Synchronized
    internal fun removeDevice(id: DeviceIdentifier) {
        updateDevice(id) { it.copy(linkState = LinkState.DISCONNECTED) }
        metadata = metadata - id
        deviceIds.value = metadata.keys
    }

    @Synchronized
    internal fun reset() {
        sessions.forEach { it.stop() }
        sessions.clear()
        initialized = false
        registration.value = RegistrationState.UNAVAILABLE
        metadata = emptyMap()
        deviceIds.value = emptySet()
        nextDeviceNumber = 0
        addDefaultDevices()
    }

    private fun addDefaultDevices() {
        addDevice(Device("Ray-Ban Meta (simulated)"))
        addDevice(Device("Oakley Meta HSTN (simulated)", LinkState.DISCONNECTED, DeviceType.OAKLEY_META_HSTN))
    }
}
