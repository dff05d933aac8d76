/*
 * Suspends while passing each stream error to a StreamErrorCollector.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.camera.Stream

internal suspend fun MainActivity.collectWearableStreamErrors(stream: Stream) {
    stream.errorStream.collect(StreamErrorCollector(this))
}
