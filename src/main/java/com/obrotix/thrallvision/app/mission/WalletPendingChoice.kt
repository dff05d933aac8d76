package com.obrotix.thrallvision.app.mission

data class WalletPendingChoice(
    val choice: String,
    val version: Int,
    val terms: String,
    val expires: Long
) {
    /**
     * Expiry and receipt checks run before the validity checks, so an expired malformed choice is
     * forgotten, not a conflict. With now=0, expires=900000 passes and 900001 is forgotten.
     */
    fun action(view: WalletView, now: Long): WalletPendingAction {
        // Expiry must lie within the next 15 minutes
        if (expires <= now || expires > now + 15 * 60 * 1000) return WalletPendingAction.FORGET
        // Already receipted or legacy evidence submitted: never overwrite
        if (view.intent?.receiptId != null || view.legacyEvidenceSubmitted) return WalletPendingAction.FORGET
        
        // Unknown or malformed choice
        if (choice !in listOf("IMMEDIATE", "ACCUMULATE") || version < 0) return WalletPendingAction.CONFLICT
        
        // The intent already holds this choice, so there is nothing to retry.
        if (view.intent?.preference == choice) return WalletPendingAction.FORGET
        
        // Choice version and terms hash must match the current terms
        if (version == (view.intent?.version ?: 0) && terms == view.terms.sha256) {
            // Without an intent, only version 0 matches.
            return WalletPendingAction.RETRY_CHOICE_ONLY
        }
        
        return WalletPendingAction.CONFLICT
    }
}
