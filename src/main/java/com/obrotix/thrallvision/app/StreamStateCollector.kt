/*
 * Saves each stream state in MainActivity's shared latest-state field. It then logs a UTC-stamped
 * line to the activity log and to Logcat at info level.
 */
package com.obrotix.thrallvision.app

import android.util.Log
import com.meta.wearable.dat.camera.types.StreamState
import java.time.Instant
import kotlinx.coroutines.flow.FlowCollector

internal class StreamStateCollector(
    private val activity: MainActivity
) : FlowCollector<StreamState> {
    override suspend fun emit(value: StreamState) {
        MainActivity.latestStreamState = value
        val now = Instant.now().toString()
        val line = "[DAT STREAM STATE] state=${value.name} utc=$now"
        activity.log(line)
        Log.i("NATIVE-PROOF", line)
    }
}
