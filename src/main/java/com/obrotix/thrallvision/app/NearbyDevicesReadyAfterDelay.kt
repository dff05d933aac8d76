/*
 * After a 750 ms suspend, refreshes both glasses pickers before the long toast asks the user to
 * choose one.
 */
package com.obrotix.thrallvision.app

import android.widget.Toast
import kotlinx.coroutines.delay

internal suspend fun nearbyDevicesReadyAfterDelay(activity: MainActivity) {
    delay(750L)
    activity.populateDeviceDropdown()
    activity.refreshVantageSetupGlassesPicker()
    Toast.makeText(
        activity,
        "Nearby devices is ready. Select your glasses, then tap Connect Glasses.",
        Toast.LENGTH_LONG
    ).show()
}
