// Stand-in for Meta's Wearables Device Access Toolkit (mwdat 1.0.0): not part of the SDK. The
// test-facing control of the simulated glasses: registration failure, camera permission, paired
// devices with their link and thermal state, and stream errors.
package com.meta.wearable.dat.core

import com.meta.wearable.dat.camera.Stream
import com.meta.wearable.dat.camera.types.StreamError
import com.meta.wearable.dat.core.types.Device
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.DeviceType
import com.meta.wearable.dat.core.types.LinkState
import com.meta.wearable.dat.core.types.PermissionStatus
import com.meta.wearable.dat.core.types.ThermalLevel

object WearablesSimulator {
    /** When true, startRegistration goes back to AVAILABLE instead of REGISTERED. */
    @Volatile var failRegistration = false

    /** What checkPermissionStatus answers; a stream will not start unless Granted. */
    @Volatile var permissionStatus: PermissionStatus = PermissionStatus.Granted

    fun addDevice(
        name: String,
        linkState: LinkState = LinkState.CONNECTED,
        thermalLevel: ThermalLevel = ThermalLevel.NONE,
        deviceType: DeviceType = DeviceType.RAYBAN_META
    ): DeviceIdentifier = Wearables.addDevice(Device(name, linkState, deviceType, thermalLevel))

    /** Disconnects the glasses (stopping their sessions) and drops them from the device list. */
    fun removeDevice(id: DeviceIdentifier) = Wearables.removeDevice(id)

    /** DISCONNECTED stops the sessions on these glasses. */
    fun setLinkState(id: DeviceIdentifier, linkState: LinkState) =
        Wearables.updateDevice(id) { it.copy(linkState = linkState) }

    fun setThermalLevel(id: DeviceIdentifier, thermalLevel: ThermalLevel) =
        Wearables.updateDevice(id) { it.copy(thermalLevel = thermalLevel) }

    /** Emits [error] on the error stream of every open camera stream. */
    fun emitStreamError(error: StreamError) {
        Wearables.sessions.flatMap { it.capabilities }.filterIsInstance<Stream>().forEach { it.emitError(error) }
    }

    /** Back to the first state: unregistered, uninitialized, the two default glasses, no sessions. */
    fun reset() {
        failRegistration = false
        permissionStatus = PermissionStatus.Granted
        Wearables.reset()
    }
}
