/*
 * Reports a failed evidence submission by showing the exception message in the status view and a
 * long toast, and re-enables the button for a retry.
 */
package com.obrotix.thrallvision.app.mission

import android.widget.Toast

private suspend fun MissionFulfillmentController.showSubmitActiveEvidenceFailure(throwable: Exception) {
    submissionStatusView.setText("Failed: ${throwable.message}")
    submitButton.setEnabled(true)
    submitButton.setText("Retry Submission")
    Toast.makeText(
        activity,
        "Failed to submit evidence: ${throwable.message}",
        Toast.LENGTH_LONG,
    ).show()
}
