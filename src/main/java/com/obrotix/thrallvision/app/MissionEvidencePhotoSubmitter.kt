/*
 * Uploads a captured photo or video as mission evidence and shows the outcome in the open dialog.
 * Photo bytes go through the activity's JPEG normalisation first, while video bytes are sent
 * unchanged, and the content type follows the same flag. The upload's own success or failure is
 * handled in callbacks passed to the activity. The catch block only sees exceptions thrown while
 * reading or preparing the bytes, or by the submit call itself.
 */
package com.obrotix.thrallvision.app

import android.app.AlertDialog
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MissionEvidencePhotoSubmitter(
    private val photoFile: File,
    private val isVideo: Boolean,
    private val activity: MainActivity,
    private val mission: MainActivity.MissionMapSummary,
    private val dialog: AlertDialog,
    private val statusText: TextView,
    private val submitBtn: Button
) {
    suspend fun submit() {
        try {
            val photoBytes = photoFile.readBytes()
            // Normalize to JPEG if photo (video passes through untouched)
            val uploadBytes = if (!isVideo) activity.normalizeJpegBytes(photoBytes) else photoBytes
            val contentType = if (isVideo) "video/mp4" else "image/jpeg"
            activity.submitMissionPhotoEvidence(
                mission = mission,
                imageBytes = uploadBytes,
                contentType = contentType,
                onSuccess = { evidenceId ->
                    Toast.makeText(activity, "${if (isVideo) "Video" else "Photograph"} supplied! Evidence: $evidenceId", Toast.LENGTH_LONG).show()
                    dialog.dismiss()
                    activity.refreshMissionRunMissions()
                },
                onFailure = { error ->
                    statusText.text = "Error: $error"
                    submitBtn.isEnabled = true
                    submitBtn.text = "Retry submission"
                    Toast.makeText(activity, "Submission failed: $error", Toast.LENGTH_LONG).show()
                }
            )
        } catch (e: Exception) {
            // submit may run off the main thread, so the view and toast updates are switched to
            // Main; re-enabling the button lets the user retry.
            withContext(Dispatchers.Main) {
                statusText.text = "Error: ${e.message}"
                submitBtn.isEnabled = true
                submitBtn.text = "Retry submission"
                Toast.makeText(activity, "Error: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
