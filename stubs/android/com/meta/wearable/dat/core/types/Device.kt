// Stand-in for Meta's Wearables Device Access Toolkit (mwdat 1.0.0): the device, registration
// and permission types of the simulated glasses.
package com.meta.wearable.dat.core.types

data class DeviceIdentifier(val identifier: String) {
    override fun toString(): String = identifier
}

data class Device(
    val name: String,
    val linkState: LinkState = LinkState.CONNECTED,
    val deviceType: DeviceType = DeviceType.RAYBAN_META,
    val thermalLevel: ThermalLevel = ThermalLevel.NONE
)

/** Not in mwdat 1.0.0: the app's thermal guard reads it from Wearables.getDeviceState. */
data class DeviceState(val thermalLevel: ThermalLevel)

enum class DeviceType { RAYBAN_META, OAKLEY_META_HSTN }

enum class LinkState { DISCONNECTED, CONNECTED }

enum class ThermalLevel { NONE, MODERATE, SEVERE, CRITICAL, EMERGENCY, SHUTDOWN }

enum class RegistrationState { UNAVAILABLE, AVAILABLE, REGISTERING, REGISTERED }

enum class Permission { CAMERA }

sealed interface PermissionStatus {
    data object Granted : PermissionStatus
    data object Denied : PermissionStatus
}
