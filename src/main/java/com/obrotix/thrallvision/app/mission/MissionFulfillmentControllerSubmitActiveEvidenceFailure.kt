/*
 * Reports a failed evidence submission by showing errMsg in the status view and in a long toast.
 */
package com.obrotix.thrallvision.app.mission

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class MissionFulfillmentControllerSubmitActiveEvidenceFailure(
	private val controller: MissionFulfillmentController,
	private val errMsg: String
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope): Unit {
		controller.submissionStatusView.text = "Submission error: " + errMsg
		// Re-enabling the button and relabelling it lets the user retry the submission.
		controller.submitButton.isEnabled = true
		controller.submitButton.text = "Retry Submission"
		Toast.makeText(controller.activity, "Submission error: " + errMsg, Toast.LENGTH_LONG).show()
	}
}
