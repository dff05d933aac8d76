package com.obrotix.thrallvision.app.mission

/**
 * Who and what a payout preference belongs to. [mission] is the mission's public UUID.
 */
data class WalletBinding(val party: Long, val mission: String, val assignment: Long, val task: Long)

/**
 * The payout terms that the server returns with a preference intent; Gson fills it.
 */
data class WalletTerms(
    val assignmentId: Long = 0,
    val taskId: Long = 0,
    val currency: String = "",
    val baseMinor: Long = 0,
    val bonusMaximumMinor: Long = 0,
    val sha256: String = ""
)

/**
 * What to do with a draft choice left behind by a failed submission.
 */
enum class WalletPendingAction { RETRY_CHOICE_ONLY, FORGET, CONFLICT }

/**
 * Maps the payout switch to the server's preference names and back.
 */
object EvidencePayoutChoice {
    fun preference(checked: Boolean): String = if (checked) "IMMEDIATE" else "ACCUMULATE"
    fun checked(preference: String?): Boolean = preference == "IMMEDIATE"
}
