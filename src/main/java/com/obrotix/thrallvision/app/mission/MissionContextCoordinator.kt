package com.obrotix.thrallvision.app.mission

import java.io.File

/**
 * MissionContextCoordinator — mission fulfillment identity binding.
 *
 * Invariants:
 * 1. Every binding is stamped with the monotonic generation counter.
 * 2. A refresh is only applied when its request generation matches `currentGeneration`.
 * 3. Evidence is bound to missionId + assignmentId + taskId at capture time.
 * 4. Evidence and consent are cleared on mission change unless the new context carries evidence for that mission.
 * 5. Submission binding re-validates missionId + evidenceMissionId + assignmentId haven't drifted.
 */
class MissionContextCoordinator(initialContext: ActiveMissionContext? = null) {

    var activeContext: ActiveMissionContext? = null
        private set

    /**
     * Monotonic generation counter — increments whenever a different mission or assignment is bound.
     * Refreshes stamped with an older generation are dropped.
     */
    var currentGeneration: Long = 0L
        private set

    init {
        // The first bind always counts as fresh, so an initial context starts at generation 1.
        initialContext?.let { bindMission(it) }
    }

    /**
     * Binds a new mission context.
     * - Same mission + same assignment: soft-merge (keeps the previous capture/consent where the new context has none).
     * - Different mission OR different assignment: full reset + generation increment.
     * - Re-stamps every binding with the current generation so stale responses can be detected.
     */
    fun bindMission(context: ActiveMissionContext): ActiveMissionContext {
        val prev = activeContext
        // Mission IDs compare ignoring case, so "M1" and "m1" are the same mission and do not
        // reset state.
        val missionChanged = prev == null || !prev.missionId.equals(context.missionId, ignoreCase = true)
        // A null assignment on either side never counts as a change. Binding a context without an
        // assignment to the same mission takes the soft-merge path and keeps the generation.
        val assignmentChanged = prev != null && prev.assignmentId != null
            && context.assignmentId != null && prev.assignmentId != context.assignmentId
        val freshBinding = missionChanged || assignmentChanged

        // The counter is bumped before the copy, so the new binding carries the new value. A
        // refresh begun under the old binding then fails the generation check in
        // applyAuthoritativeRefresh and is dropped.
        if (freshBinding) currentGeneration++

        val result = if (freshBinding) {
            // A missing ID counts as 0, so both IDs must be positive and the context
            // authoritative. Otherwise both IDs are nulled and isAuthoritative is forced false.
            val authoritativeReady = context.isAuthoritative &&
                (context.taskId ?: 0L) > 0 && (context.assignmentId ?: 0L) > 0
            val authoritativeCapture = context.hasEvidenceForThisMission()
            // Without a kept capture, consent resets to false and the source falls back to
            // "PHONE_CAMERA" unless the context has an evidenceId.
            context.copy(
                // Enforce no-guess rule — authoritative IDs only.
                assignmentId = if (authoritativeReady) context.assignmentId else null,
                taskId = if (authoritativeReady) context.taskId else null,
                // Full clear on mission change (never leak old evidence to new mission).
                capturedEvidenceFile = if (authoritativeCapture) context.capturedEvidenceFile else null,
                capturedEvidenceMissionId = if (authoritativeCapture) context.capturedEvidenceMissionId else null,
                capturedEvidencePublicMissionId = if (authoritativeCapture) (context.capturedEvidencePublicMissionId ?: context.missionId) else null,
                capturedEvidenceAssignmentId = if (authoritativeCapture) (context.capturedEvidenceAssignmentId ?: context.assignmentId) else null,
                capturedEvidenceTaskId = if (authoritativeCapture) (context.capturedEvidenceTaskId ?: context.taskId) else null,
                userConsentGiven = if (authoritativeCapture) context.userConsentGiven else false,
                isAuthoritative = authoritativeReady,
                acquisitionSource = if (authoritativeCapture) context.acquisitionSource else (if (context.evidenceId != null) context.acquisitionSource else "PHONE_CAMERA"),
                clientCaptureAt = if (authoritativeCapture) context.clientCaptureAt else null,
                currentGeneration = currentGeneration
            )
        } else {
            // Soft update — preserve in-flight capture properties.
            val previous = prev!!
            // Soft merge: capture fields in the new context win where non-null, else the previous
            // ones stay. "PHONE_CAMERA" is treated as the default and never overwrites a previous
            // source. Consent follows the new context only when it brings its own file. IDs and
            // isAuthoritative are taken as given, and the generation is unchanged.
            context.copy(
                acquisitionSource = if (context.acquisitionSource != "PHONE_CAMERA") context.acquisitionSource else previous.acquisitionSource,
                capturedEvidenceFile = context.capturedEvidenceFile ?: previous.capturedEvidenceFile,
                capturedEvidenceMissionId = context.capturedEvidenceMissionId ?: previous.capturedEvidenceMissionId,
                capturedEvidencePublicMissionId = context.capturedEvidencePublicMissionId ?: previous.capturedEvidencePublicMissionId,
                capturedEvidenceAssignmentId = context.capturedEvidenceAssignmentId ?: previous.capturedEvidenceAssignmentId,
                capturedEvidenceTaskId = context.capturedEvidenceTaskId ?: previous.capturedEvidenceTaskId,
                userConsentGiven = if (context.capturedEvidenceFile != null) context.userConsentGiven else previous.userConsentGiven,
                clientCaptureAt = context.clientCaptureAt ?: previous.clientCaptureAt,
                currentGeneration = currentGeneration
            )
        }

        activeContext = result
        MissionFulfillmentDiagnostics.log(
            "FULFILLMENT_BIND", result.missionId, result.taskId, result.assignmentId, currentGeneration
        )
        return result
    }

    /**
     * Starts an authoritative refresh attempt. Returns the (generation, missionId) tuple
     * that should accompany the request. Refresh may not proceed without an active context.
     */
    fun beginAuthoritativeRefresh(): Pair<Long, String>? {
        val current = activeContext ?: return null
        // The caller must pass this generation back to applyAuthoritativeRefresh; any fresh bind
        // in between makes it stale.
        val generation = currentGeneration
        MissionFulfillmentDiagnostics.log(
            "REFRESH_START", current.missionId, current.taskId, current.assignmentId, generation
        )
        return Pair(generation, current.missionId)
    }

    /**
     * Applies an authoritative mission refresh if the request is still valid:
     * - Generation must match current (no stale application after a fresh bind).
     * - Mission ID must match the active mission.
     * Returns true on success; returns false on drop with diagnostic logged.
     */
    fun applyAuthoritativeRefresh(
        requestGeneration: Long,
        targetMissionId: String,
        authoritativeContext: ActiveMissionContext?,
        httpStatusCode: Int = 200
    ): Boolean {
        // Dropped when a fresh bind happened since beginAuthoritativeRefresh or the active mission
        // no longer matches. With no active context the equals is false, so it is dropped as well.
        if (requestGeneration != currentGeneration ||
            !(activeContext?.missionId).equals(targetMissionId, ignoreCase = true)
        ) {
            MissionFulfillmentDiagnostics.log(
                "REFRESH_COMPLETE", targetMissionId,
                authoritativeContext?.taskId, authoritativeContext?.assignmentId,
                requestGeneration, httpStatusCode, "STALE_GENERATION_DROPPED"
            )
            return false
        }

        val prev = activeContext ?: return false
        // Without positive task and assignment IDs the refresh changes nothing and is logged as
        // unresolved.
        if (authoritativeContext != null && authoritativeContext.taskId != null && authoritativeContext.taskId > 0L
            && authoritativeContext.assignmentId != null && authoritativeContext.assignmentId > 0L
        ) {
            // AWAITING_EVIDENCE is folded into READY_FOR_FULFILLMENT, and either spelling in any
            // case comes out upper case; other states pass through as sent.
            val normalizedState = when {
                authoritativeContext.state.equals("AWAITING_EVIDENCE", ignoreCase = true) -> "READY_FOR_FULFILLMENT"
                authoritativeContext.state.equals("READY_FOR_FULFILLMENT", ignoreCase = true) -> "READY_FOR_FULFILLMENT"
                else -> authoritativeContext.state
            }
            // Order is the refreshed type, then "VIDEO" when isVideo() holds, then the previous
            // type.
            val normalizedRequiredEvidence = when {
                authoritativeContext.requiredEvidenceType.isNotBlank() -> authoritativeContext.requiredEvidenceType
                authoritativeContext.isVideo() -> "VIDEO"
                else -> prev.requiredEvidenceType
            }
            val normalizedTitle = authoritativeContext.taskTitle.ifBlank { prev.taskTitle }
            val normalizedEvidenceId = authoritativeContext.evidenceId
            // The source is taken from the refresh only when it carries an evidenceId; otherwise
            // the local value stays.
            val normalizedAcquisitionSource = if (normalizedEvidenceId != null)
                authoritativeContext.acquisitionSource.ifBlank { prev.acquisitionSource }
                else prev.acquisitionSource

            // Keep the captured file only if it is still bound to this mission and assignment.
            val assignmentMismatch = prev.capturedEvidenceAssignmentId != null && prev.capturedEvidenceAssignmentId != authoritativeContext.assignmentId
            // The capture is dropped when there is no file, when its recorded assignment differs
            // from the refreshed one, or when its mission differs. A null capture mission ID never
            // equals the target, so it is dropped too.
            val capturePrunable = prev.capturedEvidenceFile == null ||
                assignmentMismatch ||
                !prev.capturedEvidenceMissionId.equals(targetMissionId, ignoreCase = true)

            // A kept capture is re-stamped with the refreshed assignment and task IDs, so one
            // captured before those IDs were known becomes bound to them. assignmentStatus is
            // always replaced; most other fields fall back to the previous value when the refresh
            // leaves them blank or null.
            val updated = prev.copy(
                assignmentId = authoritativeContext.assignmentId,
                taskId = authoritativeContext.taskId,
                objective = authoritativeContext.objective.ifBlank { prev.objective },
                briefing = authoritativeContext.briefing.ifBlank { prev.briefing },
                requiredEvidenceType = normalizedRequiredEvidence,
                taskTitle = normalizedTitle,
                assignmentStatus = authoritativeContext.assignmentStatus,
                state = normalizedState,
                endsAtUtc = authoritativeContext.endsAtUtc ?: prev.endsAtUtc,
                acceptedAtUtc = authoritativeContext.acceptedAtUtc ?: prev.acceptedAtUtc,
                evidenceId = authoritativeContext.evidenceId ?: prev.evidenceId,
                capturedEvidenceFile = if (capturePrunable) null else prev.capturedEvidenceFile,
                capturedEvidenceMissionId = if (capturePrunable) null else prev.capturedEvidenceMissionId,
                capturedEvidencePublicMissionId = if (capturePrunable) null else prev.capturedEvidencePublicMissionId,
                capturedEvidenceAssignmentId = if (capturePrunable) null else authoritativeContext.assignmentId,
                capturedEvidenceTaskId = if (capturePrunable) null else authoritativeContext.taskId,
                userConsentGiven = if (capturePrunable) false else prev.userConsentGiven,
                isAuthoritative = true,
                acquisitionSource = normalizedAcquisitionSource,
                clientCaptureAt = if (capturePrunable) null else prev.clientCaptureAt,
                // Keep the previous duration constraints unless the refresh carries non-default ones.
                durationConstraints = if (authoritativeContext.durationConstraints != MissionDurationConstraints.DEFAULT)
                    authoritativeContext.durationConstraints else prev.durationConstraints,
                currentGeneration = currentGeneration
            )
            activeContext = updated
            MissionFulfillmentDiagnostics.log(
                "REFRESH_COMPLETE", updated.missionId, updated.taskId, updated.assignmentId,
                currentGeneration, httpStatusCode
            )
            return true
        }

        MissionFulfillmentDiagnostics.log(
            "REFRESH_COMPLETE", targetMissionId,
            authoritativeContext?.taskId, authoritativeContext?.assignmentId,
            contextGeneration = currentGeneration, httpStatusCode = httpStatusCode,
            errorCode = "TASK_OR_ASSIGNMENT_UNRESOLVED"
        )
        return false
    }

    // ── Acquisition source binding ───────────────────────────────────────────

    /**
     * Sets the acquisition source on the active context.
     */
    fun setAcquisitionSource(source: String) {
        // Only the source changes; capture bindings and consent are left alone.
        val ctx = activeContext ?: return
        activeContext = ctx.copy(acquisitionSource = source)
    }

    // ── Evidence capture ────────────────────────────────────────────────────────

    /**
     * Called when a capture completes and the file is available.
     * Binds the file to the active mission identity, capturing acquisitionSource + clientCaptureAt.
     */
    fun onEvidenceCaptured(
        file: File,
        acquisitionSource: String = "PHONE_CAMERA",
        clientCaptureAt: String? = null
    ): ActiveMissionContext? {
        // Without an active context the file is not bound and null is returned. The capture takes
        // whatever IDs are active now, possibly null, and consent is left as it was.
        val ctx = activeContext ?: return null
        val updated = ctx.copy(
            capturedEvidenceFile = file,
            capturedEvidenceMissionId = ctx.missionId,
            capturedEvidencePublicMissionId = ctx.publicMissionId,
            capturedEvidenceAssignmentId = ctx.assignmentId,
            capturedEvidenceTaskId = ctx.taskId,
            acquisitionSource = acquisitionSource,
            clientCaptureAt = clientCaptureAt
        )
        activeContext = updated
        MissionFulfillmentDiagnostics.log(
            "CAPTURE", ctx.missionId, ctx.taskId, ctx.assignmentId, currentGeneration
        )
        return updated
    }

    /** Deletes the captured evidence file and clears its binding and consent. */
    fun clearEvidencePreview() {
        val ctx = activeContext ?: return
        // The binding is cleared whether or not the delete succeeded.
        ctx.capturedEvidenceFile?.delete()
        activeContext = ctx.copy(
            capturedEvidenceFile = null,
            capturedEvidenceMissionId = null,
            capturedEvidencePublicMissionId = null,
            capturedEvidenceAssignmentId = null,
            capturedEvidenceTaskId = null,
            userConsentGiven = false,
            clientCaptureAt = null
        )
    }

    /** Records the user's consent on the active context. */
    fun setConsentGiven(consentGiven: Boolean) {
        // evaluateSubmissionGuard takes consent as a parameter and does not read this field.
        val ctx = activeContext ?: return
        activeContext = ctx.copy(userConsentGiven = consentGiven)
    }

    // ── Submission guard ─────────────────────────────────────────────────────

    /**
     * Evaluates whether a submission attempt is valid, returning a [SubmissionGuardResult].
     *
     * A [SubmissionGuardResult.Allowed] result carries the exact identity IDs sampled at this moment.
     */
    fun evaluateSubmissionGuard(consentGiven: Boolean): SubmissionGuardResult {
        // Checks run in a fixed order and the first failure wins. The missing-file and no-consent
        // rejections return without a diagnostic log; later ones are logged.
        val ctx = activeContext ?: return SubmissionGuardResult.Rejected("NO_ACTIVE_CONTEXT", consentGiven = consentGiven)

        val file = ctx.capturedEvidenceFile
        // Existence is checked on disk, so a file deleted after capture rejects here.
        if (file == null || !file.exists()) {
            return SubmissionGuardResult.Rejected("NO_CAPTURED_EVIDENCE_FILE", consentGiven = consentGiven)
        }
        if (!consentGiven) {
            return SubmissionGuardResult.Rejected("CONSENT_NOT_GIVEN", capturedFile = file, consentGiven = false)
        }

        // Enforce same-mission binding — the single most important invariant.
        val evidenceMissionId = ctx.capturedEvidenceMissionId
        // A missing or blank capture mission ID rejects; the match ignores case.
        if (evidenceMissionId.isNullOrBlank() || !evidenceMissionId.equals(ctx.missionId, ignoreCase = true)) {
            val reason = "CAPTURE_MISSION_MISMATCH: capture=$evidenceMissionId active=${ctx.missionId}"
            logGuardRejection(reason, ctx)
            return SubmissionGuardResult.Rejected(reason, capturedFile = file, consentGiven = consentGiven)
        }

        // Enforce same-assignment binding.
        val evAssignmentId = ctx.capturedEvidenceAssignmentId
        // A capture recorded without an assignment ID passes this check.
        if (evAssignmentId != null && evAssignmentId != ctx.assignmentId) {
            val reason = "CAPTURE_ASSIGNMENT_MISMATCH: capture=$evAssignmentId active=${ctx.assignmentId}"
            logGuardRejection(reason, ctx)
            return SubmissionGuardResult.Rejected(reason, capturedFile = file, consentGiven = consentGiven)
        }

        if (ctx.taskId == null || ctx.taskId <= 0L) {
            logGuardRejection("TASK_ID_UNRESOLVED", ctx)
            return SubmissionGuardResult.Rejected("TASK_ID_UNRESOLVED", capturedFile = file, consentGiven = consentGiven)
        }
        if (ctx.assignmentId == null || ctx.assignmentId <= 0L) {
            logGuardRejection("ASSIGNMENT_ID_UNRESOLVED", ctx)
            return SubmissionGuardResult.Rejected("ASSIGNMENT_ID_UNRESOLVED", capturedFile = file, consentGiven = consentGiven)
        }
        if (!ctx.isAuthoritative) {
            logGuardRejection("CONTEXT_NOT_AUTHORITATIVE", ctx)
            return SubmissionGuardResult.Rejected("CONTEXT_NOT_AUTHORITATIVE", capturedFile = file, consentGiven = consentGiven)
        }
        if (!ctx.isOpenForSubmission()) {
            val reason = "ASSIGNMENT_STATE_PROHIBITS_SUBMISSION: state=${ctx.state} status=${ctx.assignmentStatus}"
            logGuardRejection(reason, ctx)
            return SubmissionGuardResult.Rejected(reason, capturedFile = file, consentGiven = consentGiven)
        }

        // The IDs are non-null here after the checks above; generation is the value at evaluation
        // time, for comparison against later bindings.
        return SubmissionGuardResult.Allowed(
            missionId = ctx.missionId,
            assignmentId = ctx.assignmentId,
            taskId = ctx.taskId,
            file = file,
            generation = currentGeneration,
            acquisitionSource = ctx.acquisitionSource,
            clientCaptureAt = ctx.clientCaptureAt
        )
    }

    private fun logGuardRejection(reason: String, ctx: ActiveMissionContext) {
        MissionFulfillmentDiagnostics.log(
            "SUBMIT_ATTEMPT", ctx.missionId, ctx.taskId, ctx.assignmentId,
            currentGeneration, errorCode = "GUARD_REJECTED: $reason"
        )
    }
}
