/*
 * Holds one mission task's payout-preference intent as the server returns it; once receiptId is
 * set, checkReceipt also requires the completion, commit time and evidence ids.
 */
package com.obrotix.thrallvision.app.mission

data class WalletReceipt(
    val intentId: String,
    val version: Int,
    val preference: String,
    val selectedAtUtc: String,
    val receiptId: String?,
    val committedAtUtc: String?,
    val completionId: Long?,
    val missionId: String,
    val assignmentId: Long,
    val taskId: Long,
    val evidenceId: String?,
    val state: String,
    val acceptanceStatus: String,
    val captureStatus: String,
    val earningsEligible: Boolean,
    val payoutRequested: Boolean
)
