/*
 * Uploads a captured photo through the client, then applies the returned receipt on the main
 * thread only while the authenticated party, token and active mission, assignment and task still
 * match the capture. On failure it shows an unconfirmed-submission notice and reloads the payout
 * preference instead of confirming it. The finally block clears preferenceSubmitting and refreshes
 * the button state.
 */
package com.obrotix.thrallvision.app.mission

import android.view.View
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MissionFulfillmentController.submitPhotoWithPreference(
    client: WalletSubmissionClient,
    capture: SubmissionGuardResult.Allowed,
    selected: WalletReceipt,
    party: Long,
    authToken: String,
) {
    try {
        // Reading and normalizing the JPEG happen here, before any UI work is switched to Main
        // below.
        val receipt =
            client.submit(
                bytes = activity.normalizeJpegBytes(capture.file.readBytes()),
                source = capture.acquisitionSource,
                selected = selected,
                clientCaptureAt = capture.clientCaptureAt,
            )
        withContext(Dispatchers.Main) {
            val currentActiveContext = coordinator.activeContext
            // Apply the receipt only if the same party, session and task are still active.
            val currentParty = activity.authenticatedPartyIdOrNull()
            if (
                currentParty != party ||
                activity.authenticatedTokenOrNull() != authToken
            ) {
                return@withContext
            }
            // A null active context or a different mission discards the receipt, so a late
            // response cannot overwrite a newer mission.
            if (currentActiveContext == null || currentActiveContext.missionId != capture.missionId) {
                return@withContext
            }
            if (currentActiveContext.assignmentId != capture.assignmentId) {
                return@withContext
            }
            if (currentActiveContext.taskId != capture.taskId) {
                return@withContext
            }
            // The copied context marks the task as evidence-supplied and records the receipt's
            // evidence id and the capture's source before rebinding.
            val updatedContext =
                currentActiveContext.copy(
                    state = "EVIDENCE_SUPPLIED",
                    evidenceId = receipt.evidenceId,
                    acquisitionSource = capture.acquisitionSource,
                )
            bindMission(updatedContext)
            payoutPreference.confirm(receipt)
            // A null evidence id is shown as an empty string.
            showEvidenceSuppliedState(
                evidenceId = receipt.evidenceId.orEmpty(),
                acquisitionSource = capture.acquisitionSource,
            )
            Toast.makeText(
                activity,
                "Evidence submitted successfully. No payout sent.",
                Toast.LENGTH_LONG,
            ).show()
        }
    } catch (exception: Exception) {
        // The failure path checks only party and mission, not token, assignment or task.
        withContext(Dispatchers.Main) {
            if (activity.authenticatedPartyIdOrNull() != party) {
                return@withContext
            }
            val currentActiveContext = coordinator.activeContext
            if (currentActiveContext?.missionId != capture.missionId) {
                return@withContext
            }
            submissionStatusView.visibility = View.VISIBLE
            submissionStatusView.text =
                "Submission not confirmed. Reconnect and check the saved receipt before retrying. No payout was sent."
            // Reload replaces confirm here because no receipt came back.
            payoutPreference.reload()
        }
    } finally {
        // Runs after success, early returns and failures alike, so the submitting flag is cleared
        // on each of those paths.
        withContext(Dispatchers.Main) {
            preferenceSubmitting = false
            updateSubmissionButtonState()
        }
    }
}
