/*
 * Puts live capture into the ERROR state after an exception is raised while recording starts.
 */
package com.obrotix.thrallvision.app.mission

import com.obrotix.thrallvision.app.mission.MissionFulfillmentController.LiveCaptureState
import kotlinx.coroutines.CoroutineScope

internal class MissionFulfillmentControllerStartLiveCaptureStartFailed(
	private val controller: MissionFulfillmentController,
	private val e: Exception
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope): Unit {
		// The short reason falls back to fixed text when the message is null, but the detail text
		// appends the message unchanged.
		controller.transitionTo(
		    LiveCaptureState.ERROR,
		    e.message ?: "Start recording error",
		    "❌ START FAILED\n\n" + e.message
		)
	}
}
