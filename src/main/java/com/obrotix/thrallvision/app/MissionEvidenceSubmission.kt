package com.obrotix.thrallvision.app

import android.app.AlertDialog
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import com.obrotix.thrallvision.app.mission.EvidencePayoutPreference
import com.obrotix.thrallvision.app.mission.WalletReceipt
import java.util.concurrent.atomic.AtomicBoolean

// The steps of the evidence dialog that MissionEvidenceSubmitter runs on the main thread.

private fun sameSignIn(activity: MainActivity, party: Long, session: String) =
    activity.authenticatedPartyIdOrNull() == party && activity.authenticatedTokenOrNull() == session

/** Shows the server's receipt in the preference panel, unless the sign-in changed meanwhile. */
fun recordEvidenceReceipt(activity: MainActivity, party: Long, session: String, dialog: AlertDialog,
                          control: EvidencePayoutPreference, receipt: WalletReceipt) {
    if (!sameSignIn(activity, party, session)) return dialog.dismiss()
    control.confirm(receipt)
    Toast.makeText(activity, "Photograph supplied! Receipt: ${receipt.receiptId}", Toast.LENGTH_LONG).show()
    activity.refreshMissionRunMissions()
}

/** The upload is not known to have landed: says so and reloads the preference and receipt from the server. */
fun reportEvidenceSubmitFailure(activity: MainActivity, party: Long, session: String, dialog: AlertDialog,
                                statusText: TextView, submitBtn: Button, control: EvidencePayoutPreference) {
    if (!sameSignIn(activity, party, session)) return dialog.dismiss()
    statusText.text = "Submission not confirmed. Reconnect and check the saved receipt before retrying. No payout was sent."
    submitBtn.text = "Retry submission"
    control.reload()
}

fun finishEvidenceSubmission(preferenceSubmitting: AtomicBoolean, submitBtn: Button, dialog: AlertDialog,
                             consentCheck: CheckBox, control: EvidencePayoutPreference) {
    preferenceSubmitting.set(false)
    submitBtn.isEnabled = dialog.isShowing && consentCheck.isChecked && control.ready
}
