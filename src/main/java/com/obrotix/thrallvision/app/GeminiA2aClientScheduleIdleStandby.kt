/*
 * After waiting timeoutMs, sends the client back to wake-word standby, but only if it is still
 * connected, can still send mic audio and has heard no caller speech.
 */
package com.obrotix.thrallvision.app

import kotlinx.coroutines.delay

internal suspend fun scheduleIdleStandbyCheck(timeoutMs: Long, client: GeminiA2aClient) {
    delay(timeoutMs)
    if (client.isConnected && client.canSendMicAudio && !client.callerSpeechObserved) {
        client.onLog("[A2A-CLIENT] No caller speech for ${timeoutMs / 1_000} seconds; returning Operator to wake-word standby.")
        client.disconnectAfterPlaybackDrain(2_000L)
    }
}
