/*
 * Refreshes the device list and the selected-device views each time the device metadata flow
 * emits. It refreshes the setup glasses picker only while the setup layout exists and is shown.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.core.types.Device

import kotlinx.coroutines.flow.FlowCollector

class DeviceMetadataCollector(private val activity: MainActivity) : FlowCollector<Device> {
    override suspend fun emit(value: Device) {
        activity.refreshDeviceListUI()
        activity.updateSelectedDeviceUI()
        // The setup layout is lateinit and may not be set up yet
        val layoutInitialized = try {
            // This check depends on reading an unset lateinit property, which throws.
            activity.vantageSetupScreenLayout
            true
        } catch (e: UninitializedPropertyAccessException) {
            false
        }
        if (layoutInitialized && activity.vantageSetupScreenLayout.visibility == android.view.View.VISIBLE) {
            activity.refreshVantageSetupGlassesPicker()
        }
    }
}
