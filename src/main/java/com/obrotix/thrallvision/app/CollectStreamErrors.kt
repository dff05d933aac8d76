/*
 * Reacts to errors reported by a camera stream and logs each one. Overheating ends everything
 * through cleanupFull, while a critical stream error schedules a restart of just the video stream.
 * The restart runs in its own coroutine on the activity's lifecycleScope, so the error collector
 * keeps receiving errors meanwhile. It works on the shared MainActivity.activeSession and
 * activeStream fields rather than the stream passed in.
 */
package com.obrotix.thrallvision.app

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.meta.wearable.dat.camera.Stream
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun collectStreamErrors(activity: MainActivity, stream: Stream, onFirstUsableFrame: () -> Unit) {
    stream.errorStream.collect { error: com.meta.wearable.dat.camera.types.StreamError ->
        activity.log("[NATIVE-PROOF] stream error: ${error.name}")
        when (error) {
            com.meta.wearable.dat.camera.types.StreamError.THERMAL_HOT -> {
                activity.log("[NATIVE-PROOF] Thermal shutdown threshold crossed error=${error.name}")
                activity.runOnUiThread {
                    Toast.makeText(activity, "Stream stopped by glasses: Overheating (${error.name})", Toast.LENGTH_LONG).show()
                }
                activity.cleanupFull("stream thermal emergency: ${error.name}")
            }
            com.meta.wearable.dat.camera.types.StreamError.CRITICAL_STREAM_ERROR -> {
                activity.log("[NATIVE-PROOF] CRITICAL_STREAM_ERROR detected. Attempting stream restart in 600ms...")
                activity.lifecycleScope.launch {
                    delay(600)
                    // After the 600 ms wait, the restart is skipped if start is no longer pressed
                    // or the session has left STARTED.
                    if (activity.isStartButtonPressed && MainActivity.activeSession?.state?.value == com.meta.wearable.dat.core.session.DeviceSessionState.STARTED) {
                        try {
                            // A failed stop is only logged so the restart still goes ahead;
                            // activeStream is cleared before startVideoFrames replaces it.
                            MainActivity.activeStream?.stop()
                        } catch (e: Throwable) {
                            activity.log("[NATIVE-PROOF] Error stopping stream during restart: ${e.message}")
                        }
                        MainActivity.activeStream = null
                        activity.startVideoFrames(onFirstUsableFrame)
                    }
                }
            }
            else -> {}
        }
    }
}
