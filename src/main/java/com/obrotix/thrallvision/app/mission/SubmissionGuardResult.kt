/*
 * Outcome of checking a submission: Allowed holds the mission, task and assignment ids, the file,
 * the generation and capture metadata. Rejected holds a reason, a user prompt, and the optional
 * captured file and consent flag.
 */
package com.obrotix.thrallvision.app.mission

import java.io.File

sealed class SubmissionGuardResult {
    data class Allowed(
        val missionId: String,
        val taskId: Long,
        val assignmentId: Long,
        val file: File,
        val generation: Long,
        val acquisitionSource: String = "PHONE_CAMERA",
        val clientCaptureAt: String? = null
    ) : SubmissionGuardResult()
    data class Rejected(
        val reason: String,
        val promptMessage: String = "Mission details are still loading. Refresh before submitting evidence.",
        val capturedFile: File? = null,
        val consentGiven: Boolean
    ) : SubmissionGuardResult()
}
