/*
 * Logs each stream state change, and whenever the stream reports CLOSED it runs the activity's
 * full cleanup.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.camera.Stream
import com.meta.wearable.dat.camera.types.StreamState

suspend fun collectStreamState(activity: MainActivity, stream: Stream) {
    stream.state.collect { state: StreamState ->
        activity.log("[NATIVE-PROOF] stream state updated: ${state.name}")
        if (state == StreamState.CLOSED) {
            activity.log("[NATIVE-PROOF] Stream closed. Performing cleanup.")
            activity.cleanupFull("stream state closed flow")
        }
    }
}
