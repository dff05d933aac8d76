/*
 * Releases a session's audio recorder, audio track and per-session OkHttp client. Each step runs
 * in its own try block, so a failure is logged and the later steps still run. The client is then
 * marked as torn down, its state changes are reported and the completion callback is invoked.
 */
package com.obrotix.thrallvision.app

import android.media.AudioRecord
import android.media.AudioTrack
import okhttp3.OkHttpClient

internal fun teardownAudioPipelineCleanup(recToRelease: AudioRecord?, client: GeminiA2aClient, clientToClose: OkHttpClient?, completionState: String?, trackToRelease: AudioTrack?) {
    try {
        // The recorder is stopped only while it is recording, but release is attempted whenever it
        // is non-null.
        if (recToRelease != null && recToRelease.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            recToRelease.stop()
        }
        recToRelease?.release()
    } catch (e: Exception) {
        client.onLog("[A2A-CLIENT] Error releasing AudioRecord: ${e.message}")
    }

    try {
        // Stopping and releasing happen under the client's audioTrackLock, so other code that
        // holds this lock never sees the track halfway through release.
        synchronized(client.audioTrackLock) {
            trackToRelease?.stop()
            trackToRelease?.release()
        }
    } catch (e: Exception) {
        client.onLog("[A2A-CLIENT] Error releasing AudioTrack: ${e.message}")
    }

    try {
        clientToClose?.connectionPool?.evictAll()
        clientToClose?.dispatcher?.executorService?.shutdown()
        clientToClose?.cache?.close()
        client.onLog("[A2A-CLIENT] Per-session OkHttpClient connection pool and dispatcher shut down.")
    } catch (e: Exception) {
        client.onLog("[A2A-CLIENT] Error cleaning up OkHttpClient resources: ${e.message}")
    }

    // The flag is set before the state callbacks run, so listeners already see teardown as
    // completed.
    client.isTeardownCompleted.set(true)

    client.onLog("[A2A-CLIENT] Audio hardware & per-session OkHttp resources fully released. Dispatching teardown-complete callback.")
    // An optional caller-given state is reported first, and TEARDOWN_COMPLETE always comes last.
    if (completionState != null) {
        client.onStateChanged(completionState)
    }
    client.onStateChanged("TEARDOWN_COMPLETE")

    client.onTeardownComplete?.invoke()
}
