/*
 * After evidence is accepted, hides the status view; if an active mission context exists, it is
 * rebound as EVIDENCE_SUPPLIED, then the supplied state is shown, announced and toasted.
 */
package com.obrotix.thrallvision.app.mission

import android.view.View
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class MissionFulfillmentControllerSubmitActiveEvidenceSuccess(
	private val controller: MissionFulfillmentController,
	private val evidenceId: String,
	private val allowed: SubmissionGuardResult.Allowed
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope): Unit {
		controller.submissionStatusView.visibility = View.GONE
		// With no active context, only the status view is hidden.
		val ctx: ActiveMissionContext? = controller.coordinator.activeContext
		if (ctx != null) {
			// Only status, evidence id and acquisition source change; all other fields are kept
			val updatedCtx: ActiveMissionContext = ctx.copy(
			    state = "EVIDENCE_SUPPLIED",
			    evidenceId = if (evidenceId.isBlank()) {
			        "VERIFIED_EVIDENCE"
			    } else {
			        evidenceId
			    },
			    acquisitionSource = allowed.acquisitionSource
			)
			controller.bindMission(updatedCtx)
			// These later calls receive the raw evidenceId, so a blank id is shown and announced
			// as blank even though the bound context stores "VERIFIED_EVIDENCE".
			controller.showEvidenceSuppliedState(evidenceId, allowed.acquisitionSource)
			controller.activity.announceDeviceStatus(
			    "Evidence supplied successfully! Evidence ID: " + evidenceId
			)
			Toast.makeText(controller.activity, "Evidence supplied successfully!", Toast.LENGTH_LONG)
			    .show()
		}
	}
}
