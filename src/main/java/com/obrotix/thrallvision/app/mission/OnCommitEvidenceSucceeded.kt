/*
 * Hides the submission status and clears the provisional evidence ID, then, only when a mission is
 * active, rebinds it as evidence-supplied from live capture with the returned ID and announces
 * success.
 */
package com.obrotix.thrallvision.app.mission

import android.view.View
import android.widget.Toast

/**
 * Handles a successful live evidence commit.
 */
internal fun MissionFulfillmentController.onCommitEvidenceSucceeded(evidenceId: String?) {
    submissionStatusView.visibility = View.GONE
    activeProvisionalEvidenceId = null
    
    val context = coordinator.activeContext
    if (context != null) {
        val updatedContext = context.copy(
            state = "EVIDENCE_SUPPLIED",
            evidenceId = evidenceId,
            acquisitionSource = "LIVE_STREAM_CAPTURE"
        )
        bindMission(updatedContext)
        // A null ID shows as empty here but as null in the announcement.
        showEvidenceSuppliedState(evidenceId.orEmpty(), "LIVE_STREAM_CAPTURE")
        activity.announceDeviceStatus("Live evidence committed successfully! Evidence ID: $evidenceId")
        Toast.makeText(activity, "Live evidence committed successfully!", Toast.LENGTH_LONG).show()
    }
}
