package com.obrotix.thrallvision.app.mission

import com.obrotix.thrallvision.app.mission.MissionFulfillmentController.LiveCaptureState

/**
 * Moves the live capture into the error state when authentication expires during finalization.
 */
internal fun MissionFulfillmentController.onReconcileAuthExpired() {
    // Auth expiry goes straight to ERROR, not FINALIZATION_PENDING, with a fixed message.
    transitionTo(LiveCaptureState.ERROR, "Authentication expired during finalization")
}
