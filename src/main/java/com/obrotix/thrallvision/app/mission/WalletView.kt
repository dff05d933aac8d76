/*
 * Pairs a task's terms with its current intent and legacy-evidence flag.
 */
package com.obrotix.thrallvision.app.mission

data class WalletView(
    val terms: WalletTerms,
    val intent: WalletReceipt?,
    val legacyEvidenceSubmitted: Boolean
)
