/*
 * Resets the submission controls after an authentication failure so the user can submit again.
 */
package com.obrotix.thrallvision.app.mission

internal suspend fun MissionFulfillmentController.showSubmitActiveEvidenceAuthRequired() {
    submissionStatusView.setText("Authentication required.")
    submitButton.setEnabled(true)
    submitButton.setText("Submit Evidence")
}
