package com.obrotix.thrallvision.app.mission

import com.obrotix.thrallvision.app.mission.MissionFulfillmentController.LiveCaptureState

/**
 * Updates the controller state to reflect pending finalization status server-side.
 */
internal fun MissionFulfillmentController.onReconcileFinalizationPending() {
    // Pending covers both ongoing server processing and timeouts; the detail tells the user to
    // check again.
    transitionTo(
        LiveCaptureState.FINALIZATION_PENDING,
        "Finalization status pending",
        "Server finalization is still processing or connection timed out. Tap RECONCILE / REFRESH STATUS to check again."
    )
}
