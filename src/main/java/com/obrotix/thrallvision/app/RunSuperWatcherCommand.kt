/*
 * Waits for a countdown, then runs one named super-watcher action through the activity if its
 * conditions still hold; otherwise it logs that the command was cancelled.
 */
package com.obrotix.thrallvision.app

import kotlinx.coroutines.delay

internal suspend fun runSuperWatcherCommand(
    activity: MainActivity,
    countdownSeconds: Int,
    id: String,
    action: String
) {
    delay(countdownSeconds * 1000L)
    // These checks run after the delay, so a change during the countdown cancels the command. An
    // unrecognised action is silently ignored.
    if (activity.superWatcherPreferences.enabled && activity.currentRole == "Seeer" && activity.hasWindowFocus()) {
        when (action) {
            "announce_start_stream" -> activity.sendAction("com.obrotix.thrallvision.app.ACTION_START_VIDEO")
            "start_director" -> {
                activity.log("[A2A-TRIGGER] source=SuperWatcher action=start_director")
                activity.triggerOperatorCall()
            }
        }
    } else activity.log("[SUPER-WATCHER] Command $id cancelled before capture: consent or foreground state changed.")
}
