/*
 * Holds the app's view of one mission assignment and of any evidence captured for it, as an
 * immutable value that changes only through copies. fromObservationStatus builds it from a status
 * JSON object. It fills in defaults, infers the evidence type and then derives the duration
 * constraints from the finished context. The predicate methods read the state string, ignoring
 * case, to decide whether evidence may still be submitted. hasEvidenceForThisMission checks that a
 * captured file exists and is tagged for this mission. withClearedEvidence drops that file, its
 * tags and the consent flag.
 */
package com.obrotix.thrallvision.app.mission

import java.io.File
import org.json.JSONObject

data class ActiveMissionContext(
    val missionId: String,
    val assignmentId: Long? = null,
    val taskId: Long? = null,
    val title: String,
    val objective: String,
    val briefing: String = "",
    val requiredEvidenceType: String = "PHOTO",
    val taskTitle: String = "Physical Observation",
    val assignmentStatus: String = "ACCEPTED",
    val state: String = "AWAITING_EVIDENCE",
    val commissionerPartyId: Long? = null,
    val fulfillerPartyId: Long? = null,
    val directorDisplayName: String? = null,
    val fixedFeeCents: Int? = null,
    val perMinuteCents: Int? = null,
    val completionBonusCents: Int? = null,
    val estimatedMinutes: Int? = null,
    val endsAtUtc: String? = null,
    val acceptedAtUtc: String? = null,
    val evidenceId: String? = null,
    val capturedEvidenceFile: File? = null,
    val capturedEvidenceMissionId: String? = null,
    val capturedEvidencePublicMissionId: String? = null,
    val capturedEvidenceAssignmentId: Long? = null,
    val capturedEvidenceTaskId: Long? = null,
    val userConsentGiven: Boolean = false,
    val isAuthoritative: Boolean = false,
    val acquisitionSource: String = "PHONE_CAMERA",
    val clientCaptureAt: String? = null,
    val durationConstraints: MissionDurationConstraints = MissionDurationConstraints(),
    val currentGeneration: Long = 0L
) {
    /**
     * Always returns missionId, so the public-id check in hasEvidenceForThisMission also compares
     * against missionId.
     */
    val publicMissionId: String
        get() = missionId

    /**
     * Accepts evidence only when the file exists and its mission tag matches missionId, ignoring
     * case; a blank tag rejects it. The public-id tag and the assignment id are compared only when
     * both sides are present. For example, assignmentId 7 with evidence tagged 9 gives false,
     * while a null evidence tag gives true. capturedEvidenceTaskId is not compared.
     */
    fun hasEvidenceForThisMission(): Boolean {
        val file = capturedEvidenceFile ?: return false
        if (!file.exists()) return false

        val evidenceMissionId = capturedEvidenceMissionId
        if (evidenceMissionId.isNullOrBlank() || !evidenceMissionId.equals(missionId, ignoreCase = true)) {
            return false
        }

        val evidencePublicMissionId = capturedEvidencePublicMissionId
        if (!evidencePublicMissionId.isNullOrBlank() && !evidencePublicMissionId.equals(publicMissionId, ignoreCase = true)) {
            return false
        }

        val expectedAssignmentId = assignmentId
        val evidenceAssignmentId = capturedEvidenceAssignmentId
        if (expectedAssignmentId != null && evidenceAssignmentId != null && evidenceAssignmentId != expectedAssignmentId) {
            return false
        }

        return true
    }

    /**
     * Clears every captured-evidence field and the consent flag but keeps evidenceId and state, so
     * isEvidenceSupplied gives the same result after the copy.
     */
    fun withClearedEvidence(): ActiveMissionContext {
        return copy(
            capturedEvidenceFile = null,
            capturedEvidenceMissionId = null,
            capturedEvidencePublicMissionId = null,
            capturedEvidenceAssignmentId = null,
            capturedEvidenceTaskId = null,
            userConsentGiven = false,
            clientCaptureAt = null
        )
    }

    /**
     * Joins whichever amount fields are set with " • ". For example, fixedFeeCents 1250,
     * perMinuteCents 5 and estimatedMinutes 30 give "$12.50 fixed • $0.05/min • ~30 min". A zero
     * bonus is left out, but a zero fixed fee still prints "$0.00 fixed". With no amounts set, the
     * briefing is shown only if it mentions "$" or "cents".
     */
    fun formatCompensation(): String {
        val parts = mutableListOf<String>()
        fixedFeeCents?.let { parts.add("$${"%.2f".format(it / 100.0)} fixed") }
        perMinuteCents?.let { parts.add("$${"%.2f".format(it / 100.0)}/min") }
        completionBonusCents?.takeIf { it > 0 }?.let { parts.add("+$${"%.2f".format(it / 100.0)} bonus") }
        estimatedMinutes?.let { parts.add("~$it min") }

        val structured = parts.joinToString(" • ")
        if (structured.isNotBlank()) return structured

        return if (!briefing.isNullOrBlank() && (briefing.contains("$") || briefing.contains("cents", ignoreCase = true))) {
            briefing
        } else {
            "Negotiated mission terms"
        }
    }

    /**
     * A non-blank evidenceId counts as supplied even when state still reads AWAITING_EVIDENCE.
     */
    fun isEvidenceSupplied(): Boolean {
        return state.equals("EVIDENCE_SUPPLIED", ignoreCase = true) || !evidenceId.isNullOrBlank()
    }

    fun isExpired(): Boolean {
        return state.equals("EXPIRED", ignoreCase = true)
    }

    fun isCancelled(): Boolean {
        return state.equals("CANCELLED", ignoreCase = true)
    }

    /**
     * All conditions must hold: a context built with both ids, each above zero, an ACCEPTED
     * assignment, a state of READY_FOR_FULFILLMENT or AWAITING_EVIDENCE, and no supplied evidence.
     * Null ids are treated as 0 and fail.
     */
    fun isReadyForFulfillment(): Boolean {
        return isAuthoritative &&
            missionId.isNotBlank() &&
            (taskId ?: 0L) > 0L &&
            (assignmentId ?: 0L) > 0L &&
            assignmentStatus.equals("ACCEPTED", ignoreCase = true) &&
            requiredEvidenceType.isNotBlank() &&
            (state.equals("READY_FOR_FULFILLMENT", ignoreCase = true) || state.equals("AWAITING_EVIDENCE", ignoreCase = true)) &&
            !isEvidenceSupplied() &&
            !isExpired() &&
            !isCancelled()
    }

    /**
     * Also returns true when "video" appears in taskTitle, title or objective, even if
     * requiredEvidenceType is PHOTO.
     */
    fun isVideo(): Boolean {
        return requiredEvidenceType.equals("VIDEO", ignoreCase = true) ||
            taskTitle.contains("video", ignoreCase = true) ||
            title.contains("video", ignoreCase = true) ||
            objective.contains("video", ignoreCase = true)
    }

    /**
     * Gives exactly the result of isReadyForFulfillment.
     */
    fun isOpenForSubmission(): Boolean {
        return isReadyForFulfillment()
    }

    companion object {
        /**
         * Ids that are missing or not above zero become null. isAuthoritative is true only when
         * both taskId and assignmentId survive this step. The duration constraints are computed
         * from a fully built context, so they see the final field values.
         */
        fun fromObservationStatus(obj: JSONObject, generation: Long = 0L): ActiveMissionContext {
            val missionId = obj.optString("missionId", "")
            val state = obj.optString("state", "AWAITING_EVIDENCE")
            val assignmentStatus = obj.optString("assignmentStatus", "ACCEPTED")
            val taskId = obj.optLong("taskId", 0L).takeIf { it > 0L }
            val assignmentId = obj.optLong("assignmentId", 0L).takeIf { it > 0L }
            val commissionerPartyId = obj.optLong("commissionerPartyId", 0L).takeIf { it > 0L }
            val fulfillerPartyId = obj.optLong("fulfillerPartyId", 0L).takeIf { it > 0L }
            val title = obj.optString("title", "Physical observation requested")
            val objective = obj.optString("objective", "")
            // The has and isNull checks turn a missing key or JSON null into Kotlin null instead
            // of a string from optString.
            val endsAtUtc = if (obj.has("endsAtUtc") && !obj.isNull("endsAtUtc")) obj.optString("endsAtUtc") else null
            val acceptedAtUtc = if (obj.has("acceptedAtUtc") && !obj.isNull("acceptedAtUtc")) obj.optString("acceptedAtUtc") else null
            val evidence = obj.optJSONObject("evidence")
            // JSON null in the evidence object (e.g. before any upload) counts as absent, not as the text "null".
            val evidenceId = evidence?.takeIf { !it.isNull("evidenceId") }?.optString("evidenceId")?.takeIf { it.isNotBlank() }
            // The first non-blank value wins. The search tries the evidence object before the top
            // level and, in each, the camel-case key before the capitalised one; with no match it
            // falls back to PHONE_CAMERA.
            val acquisitionSource =
                evidence?.takeIf { !it.isNull("acquisitionSource") }?.optString("acquisitionSource")?.takeIf { it.isNotBlank() }
                    ?: evidence?.takeIf { !it.isNull("AcquisitionSource") }?.optString("AcquisitionSource")?.takeIf { it.isNotBlank() }
                    ?: obj.optString("acquisitionSource").takeIf { it.isNotBlank() }
                    ?: obj.optString("AcquisitionSource").takeIf { it.isNotBlank() }
                    ?: "PHONE_CAMERA"
            val clientCaptureAt = evidence?.takeIf { !it.isNull("clientCaptureAt") }?.optString("clientCaptureAt")?.takeIf { it.isNotBlank() }
            // The type is taken from requiredEvidenceType, or from completionEvidence when that is
            // blank. If both are blank, the default taskTitle is "Physical Observation" and the
            // type is inferred from words. For example, title "Dashcam video" yields VIDEO.
            val nestedEvidenceType = obj.optString("requiredEvidenceType", "")
                .ifBlank { obj.optString("completionEvidence", "") }
            val taskTitle = obj.optString("taskTitle", "").ifBlank {
                if (nestedEvidenceType.equals("VIDEO", ignoreCase = true)) "Video Observation" else "Physical Observation"
            }
            val requiredEvidenceType = nestedEvidenceType.ifBlank {
                if (taskTitle.contains("video", ignoreCase = true) || title.contains("video", ignoreCase = true) || objective.contains("video", ignoreCase = true)) "VIDEO" else "PHOTO"
            }
            // The default objective is used only when the server's objective is blank.
            val objectiveOrDefault = objective.ifBlank { "Provide verified physical observation evidence for this mission." }
            val isAuthoritative = taskId != null && assignmentId != null

            // The raw objective is kept as the briefing; the objective falls back to a default text when blank.
            return ActiveMissionContext(
                missionId = missionId,
                assignmentId = assignmentId,
                taskId = taskId,
                title = title,
                objective = objectiveOrDefault,
                briefing = objective,
                requiredEvidenceType = requiredEvidenceType,
                taskTitle = taskTitle,
                assignmentStatus = assignmentStatus,
                state = state,
                commissionerPartyId = commissionerPartyId,
                fulfillerPartyId = fulfillerPartyId,
                endsAtUtc = endsAtUtc,
                acceptedAtUtc = acceptedAtUtc,
                evidenceId = evidenceId,
                isAuthoritative = isAuthoritative,
                acquisitionSource = acquisitionSource,
                clientCaptureAt = clientCaptureAt,
                currentGeneration = generation
            ).let { context ->
                context.copy(durationConstraints = MissionDurationConstraints.fromMissionContext(context))
            }
        }
    }
}
