/*
 * Watches the selected glasses' reported thermal level for as long as the calling coroutine runs,
 * logging each update. Moderate or severe heat only warns the user, while critical levels and
 * above also shut everything down through cleanupFull.
 */
package com.obrotix.thrallvision.app

import android.widget.Toast
import com.meta.wearable.dat.core.Wearables

suspend fun collectDeviceState(activity: MainActivity, selectedId: com.meta.wearable.dat.core.types.DeviceIdentifier) {
    Wearables.getDeviceState(selectedId).collect { state: com.meta.wearable.dat.core.types.DeviceState ->
        activity.log("[NATIVE-PROOF] Device state thermal level: ${state.thermalLevel}")
        when (state.thermalLevel) {
            com.meta.wearable.dat.core.types.ThermalLevel.MODERATE,
            com.meta.wearable.dat.core.types.ThermalLevel.SEVERE -> {
                // This collector may run off the main thread and Toast must be shown on it, so the
                // toast is posted through runOnUiThread.
                activity.runOnUiThread {
                    Toast.makeText(activity, "Warning: Glasses are getting warm.", Toast.LENGTH_SHORT).show()
                }
            }
            com.meta.wearable.dat.core.types.ThermalLevel.CRITICAL,
            com.meta.wearable.dat.core.types.ThermalLevel.EMERGENCY,
            com.meta.wearable.dat.core.types.ThermalLevel.SHUTDOWN -> {
                activity.log("[NATIVE-PROOF] Thermal CRITICAL: stopping stream programmatically to prevent hardware shutdown.")
                activity.runOnUiThread {
                    Toast.makeText(activity, "Thermal High! Cool down glasses to prevent shutdown.", Toast.LENGTH_LONG).show()
                }
                // This runs on every critical-or-worse update, so repeated updates call
                // cleanupFull again; all other levels fall into the empty else branch.
                activity.cleanupFull("proactive thermal shutdown")
            }
            else -> {}
        }
    }
}
