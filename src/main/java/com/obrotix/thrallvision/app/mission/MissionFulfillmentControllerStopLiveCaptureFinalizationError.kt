/*
 * Handles an exception raised while a stopped live capture is finalized, and shows it in the ERROR
 * state and in a long toast.
 */
package com.obrotix.thrallvision.app.mission

import android.widget.Toast
import com.obrotix.thrallvision.app.mission.MissionFulfillmentController.LiveCaptureState
import kotlinx.coroutines.CoroutineScope

internal class MissionFulfillmentControllerStopLiveCaptureFinalizationError(
	private val controller: MissionFulfillmentController,
	private val e: Exception,
	private val elapsedSec: Double,
	private val constraints: MissionDurationConstraints
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope): Unit {
		// The detail text combines the exception message with the elapsed seconds and the
		// mission's duration constraints, and it is built before the transition so it can be
		// passed in.
		val errorDetails: String =
		    controller.formatDurationErrorDetails(e.message, elapsedSec, constraints)

		controller.transitionTo(
		    LiveCaptureState.ERROR,
		    e.message ?: "Finalization error",
		    errorDetails
		)

		Toast.makeText(controller.activity, "Finalization error: " + e.message, Toast.LENGTH_LONG)
		    .show()
	}
}
