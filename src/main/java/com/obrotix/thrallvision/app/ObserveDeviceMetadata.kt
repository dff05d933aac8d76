/*
 * Suspends while collecting the device metadata StateFlow, which never completes, so this call
 * returns only when cancelled.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.core.types.Device

import kotlinx.coroutines.flow.StateFlow

suspend fun observeDeviceMetadata(activity: MainActivity, metadataFlow: StateFlow<Device>) {
    metadataFlow.collect(DeviceMetadataCollector(activity))
}
