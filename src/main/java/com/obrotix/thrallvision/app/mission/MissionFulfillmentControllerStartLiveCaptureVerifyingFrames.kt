/*
 * Moves live capture into the VERIFYING_FRAMES state with no messages; like the other step classes
 * shown, it ignores the scope argument.
 */
package com.obrotix.thrallvision.app.mission

import com.obrotix.thrallvision.app.mission.MissionFulfillmentController.LiveCaptureState
import kotlinx.coroutines.CoroutineScope

internal class MissionFulfillmentControllerStartLiveCaptureVerifyingFrames(
	private val controller: MissionFulfillmentController
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope): Unit {
		controller.transitionTo(LiveCaptureState.VERIFYING_FRAMES)
	}
}
