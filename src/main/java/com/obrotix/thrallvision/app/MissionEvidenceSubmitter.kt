/*
 * Uploads a photo as wallet-backed mission evidence through the submission client, then hands the
 * dialog outcome to top-level helpers. The file is normalised to JPEG and submitted with the
 * PHONE_CAMERA source and the selected receipt, and every UI step runs on the main thread.
 */
package com.obrotix.thrallvision.app

import android.app.AlertDialog
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.obrotix.thrallvision.app.mission.EvidencePayoutPreference
import com.obrotix.thrallvision.app.mission.WalletReceipt
import com.obrotix.thrallvision.app.mission.WalletSubmissionClient
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MissionEvidenceSubmitter(
    private val client: WalletSubmissionClient,
    private val activity: MainActivity,
    private val photoFile: File,
    private val selected: WalletReceipt,
    private val party: Long,
    private val session: String,
    private val dialog: AlertDialog,
    private val control: EvidencePayoutPreference,
    private val statusText: TextView,
    private val submitBtn: Button,
    private val preferenceSubmitting: AtomicBoolean,
    private val consentCheck: CheckBox
) {
    suspend fun submit() {
        try {
            val jpeg = activity.normalizeJpegBytes(photoFile.readBytes())
            val receipt = client.submit(jpeg, "PHONE_CAMERA", selected)
            // On success the returned receipt is recorded; any exception from reading, normalising
            // or uploading takes the failure path instead.
            withContext(Dispatchers.Main) { recordEvidenceReceipt(activity, party, session, dialog, control, receipt) }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { reportEvidenceSubmitFailure(activity, party, session, dialog, statusText, submitBtn, control) }
        } finally {
            // The finally block runs after either path, so finishEvidenceSubmission is always
            // called last, after the record or failure step.
            withContext(Dispatchers.Main) { finishEvidenceSubmission(preferenceSubmitting, submitBtn, dialog, consentCheck, control) }
        }
    }
}
