/*
 * Asks the activity to stop wearable capture, passing the reason text "stop live capture
 * completed".
 */
package com.obrotix.thrallvision.app.mission

import kotlinx.coroutines.CoroutineScope

internal class MissionFulfillmentControllerStopLiveCaptureStopWearable(
	private val controller: MissionFulfillmentController
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope): Unit {
		controller.activity.stopWearableCapture("stop live capture completed")
	}
}
