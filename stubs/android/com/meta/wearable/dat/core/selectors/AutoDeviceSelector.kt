// Stand-in for Meta's Wearables Device Access Toolkit (mwdat 1.0.0): picks the first connected
// simulated glasses once the app is registered.
package com.meta.wearable.dat.core.selectors

import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.LinkState
import com.meta.wearable.dat.core.types.RegistrationState

interface DeviceSelector {
    fun activeDevice(): DeviceIdentifier?
}

class AutoDeviceSelector : DeviceSelector {
    override fun activeDevice(): DeviceIdentifier? {
        if (Wearables.registrationState.value != RegistrationState.REGISTERED) return null
        return Wearables.devices.value.firstOrNull {
            Wearables.devicesMetadata[it]?.value?.linkState == LinkState.CONNECTED
        }
    }
}
