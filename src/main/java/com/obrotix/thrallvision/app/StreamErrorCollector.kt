/*
 * Saves each stream error in MainActivity's shared latest and terminal error fields. It then logs
 * a UTC-stamped line to the activity log and to Logcat at error level.
 */
package com.obrotix.thrallvision.app

import android.util.Log
import com.meta.wearable.dat.camera.types.StreamError
import java.time.Instant
import kotlinx.coroutines.flow.FlowCollector

internal class StreamErrorCollector(
    private val activity: MainActivity
) : FlowCollector<StreamError> {
    override suspend fun emit(value: StreamError) {
        MainActivity.latestStreamError = value
        MainActivity.terminalStreamError = value
        val now = Instant.now().toString()
        val line = "[DAT STREAM ERROR] error=${value.name} utc=$now"
        activity.log(line)
        Log.e("NATIVE-PROOF", line)
    }
}
