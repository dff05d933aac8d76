/*
 * Waits fifteen seconds, then logs frame stats and runs the full cleanup. Diagnostics are exported
 * after the cleanup, so the cleared flags show which shared stream and session fields the cleanup
 * left null.
 */
package com.obrotix.thrallvision.app

import kotlinx.coroutines.delay

internal suspend fun MainActivity.autoStopAfterFifteenSeconds() {
    log("[NATIVE-PROOF] Scheduling auto-stop in 15 seconds...")
    delay(15_000)
    log("[NATIVE-PROOF] 15 seconds elapsed. Triggering auto-stop.")
    showFrameStats()
    cleanupFull(reason = "15s auto-stop complete")
    exportDiagnostics(
        trigger = "15s auto-stop complete",
        clearedVideoStream = MainActivity.activeStream == null,
        clearedDeviceSession = MainActivity.activeSession == null,
        terminalCallbackObserved = true,
        terminalStatus = "15s auto-stop complete"
    )
}
