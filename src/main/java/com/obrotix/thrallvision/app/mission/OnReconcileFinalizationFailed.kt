/*
 * Sets live capture to error on a server finalization failure and toasts the message.
 */
package com.obrotix.thrallvision.app.mission

import android.widget.Toast
import com.obrotix.thrallvision.app.mission.MissionFulfillmentController.LiveCaptureState

/**
 * Updates the controller state to reflect server-side finalization failures.
 */
internal fun MissionFulfillmentController.onReconcileFinalizationFailed(failureMsg: String?, failureCode: String?) {
    val msg = failureMsg ?: "Server finalization failed"
    // A null code reuses the message, so both null passes the default text twice.
    transitionTo(LiveCaptureState.ERROR, msg, failureCode ?: msg)
    Toast.makeText(activity, "Finalization failed: $msg", Toast.LENGTH_LONG).show()
}
