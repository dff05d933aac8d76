/*
 * Suspends while passing each stream state to a StreamStateCollector.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.camera.Stream

internal suspend fun MainActivity.collectWearableStreamState(stream: Stream) {
    stream.state.collect(StreamStateCollector(this))
}
