/*
 * Moves live capture to the ERROR state when real frames were not confirmed before recording, with
 * a short reason and a detail message that reports both frame counts.
 */
package com.obrotix.thrallvision.app.mission

import com.obrotix.thrallvision.app.mission.MissionFulfillmentController.LiveCaptureState
import kotlinx.coroutines.CoroutineScope

internal class MissionFulfillmentControllerStartLiveCaptureFramesUnconfirmed(
	private val controller: MissionFulfillmentController,
	private val datFrames: Long,
	private val realWritten: Long
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope): Unit {
		// For example, DAT=0 and WebRTC=12 give detail text ending in "(DAT=0, WebRTC=12)."
		controller.transitionTo(
		    LiveCaptureState.ERROR,
		    "Real-frame verification failed before recording.",
		    "❌ STREAM FAILED\n\n" +
		        "Real frames were not confirmed (DAT=" + datFrames + ", WebRTC=" + realWritten + ")."
		)
	}
}
