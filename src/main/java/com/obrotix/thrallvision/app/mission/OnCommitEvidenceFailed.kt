/*
 * Shows a commit failure in the status view and a long toast, and re-enables the submit button
 * labelled for retry.
 */
package com.obrotix.thrallvision.app.mission

import android.widget.Toast

/**
 * Handles a failed live evidence commit.
 */
internal fun MissionFulfillmentController.onCommitEvidenceFailed(e: Exception) {
    submissionStatusView.text = "Commit error: ${e.message}"
    submitButton.isEnabled = true
    submitButton.text = "Retry Commit"
    Toast.makeText(activity, "Commit error: ${e.message}", Toast.LENGTH_LONG).show()
}
