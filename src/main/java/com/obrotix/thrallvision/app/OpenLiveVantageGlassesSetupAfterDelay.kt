package com.obrotix.thrallvision.app

import kotlinx.coroutines.delay

// Opens the glasses setup page after a short delay.
internal suspend fun openLiveVantageGlassesSetupAfterDelay(activity: MainActivity) {
    // Waits 750 ms; cancelling the coroutine during the wait skips opening setup.
    delay(750L)
    activity.openLiveVantageGlassesSetup()
}
