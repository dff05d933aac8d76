/*
 * Marks live capture as RECORDING, then starts the activity's cadence tracker for the stream
 * session, then shows a short toast.
 */
package com.obrotix.thrallvision.app.mission

import android.widget.Toast
import com.obrotix.thrallvision.app.mission.MissionFulfillmentController.LiveCaptureState
import kotlinx.coroutines.CoroutineScope

internal class MissionFulfillmentControllerStartLiveCaptureRecording(
	private val controller: MissionFulfillmentController,
	private val streamSessionId: String?
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope): Unit {
		controller.transitionTo(LiveCaptureState.RECORDING)
		// If streamSessionId is null, `!!` throws after the state is already RECORDING, and the
		// toast is skipped.
		controller.activity.cadenceTracker.start(streamSessionId!!)
		Toast.makeText(controller.activity, "Live evidence capture recording...", Toast.LENGTH_SHORT)
		    .show()
	}
}
