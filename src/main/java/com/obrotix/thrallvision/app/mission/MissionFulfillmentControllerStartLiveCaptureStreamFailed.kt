/*
 * Puts live capture into the ERROR state after the wearable stream fails, using a fixed short
 * instruction and detail text built from userMsg.
 */
package com.obrotix.thrallvision.app.mission

import com.obrotix.thrallvision.app.mission.MissionFulfillmentController.LiveCaptureState
import kotlinx.coroutines.CoroutineScope

internal class MissionFulfillmentControllerStartLiveCaptureStreamFailed(
	private val controller: MissionFulfillmentController,
	private val userMsg: String
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope): Unit {
		// Only the detail text changes from call to call; the short reason is the same every time.
		controller.transitionTo(
		    LiveCaptureState.ERROR,
		    "Wearable stream failed. Check glasses and try again.",
		    "❌ STREAM FAILED\n\n" + userMsg
		)
	}
}
