/*
 * Unit tests pin down the mission rules that need no device: how an observation-status JSON
 * becomes an ActiveMissionContext, how duration limits come from objective text or mission JSON,
 * which reason MissionContextCoordinator gives when it refuses a submission, and which action a
 * stored WalletPendingChoice maps to against a WalletView. Each guard case builds a fresh
 * coordinator and optionally soft-binds a second context. It then optionally records a capture in
 * a TemporaryFolder file and evaluates with a consent flag, so bind, capture and evaluate always
 * run in that order. Small builders supply passing defaults, and each case overrides one field to
 * reach one outcome.
 */
package com.obrotix.thrallvision.app.mission

import com.obrotix.thrallvision.app.mission.SubmissionGuardResult.Allowed
import com.obrotix.thrallvision.app.mission.SubmissionGuardResult.Rejected
import com.obrotix.thrallvision.app.mission.WalletPendingAction.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class MissionRulesTest {
    /**
     * Gives each test real files, so the guard's check that the captured file exists sees an
     * existing capture; the folder is deleted after every test.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Test fun observationStatusMapsServerFields() {
        // The evidence object spells its source key AcquisitionSource, and the expected
        // META_GLASSES shows it beats the top-level TOP. A blank evidenceId and a
        // commissionerPartyId of 0 both read back as null. The objective's valid-duration wording
        // sets 6 to 12 seconds, and its target wording sets the 8-10 sec label.
        val c = ActiveMissionContext.fromObservationStatus(JSONObject("""{"missionId":"M1","taskId":5,"assignmentId":7,
            "commissionerPartyId":0,"state":"READY_FOR_FULFILLMENT","title":"Bridge","objective":"Film it, valid duration 6 to 12 sec, target 8-10 sec",
            "endsAtUtc":null,"acceptedAtUtc":"2025-01-01T00:00:00Z","acquisitionSource":"TOP",
            "evidence":{"evidenceId":" ","AcquisitionSource":"META_GLASSES"}}"""), generation = 3)
        // With no completionEvidence field the required evidence type comes out as PHOTO.
        assertEquals(listOf(5L, 7L, null, null, "2025-01-01T00:00:00Z", null, "META_GLASSES", "PHOTO"), listOf(c.taskId,
            c.assignmentId, c.commissionerPartyId, c.endsAtUtc, c.acceptedAtUtc, c.evidenceId, c.acquisitionSource, c.requiredEvidenceType))
        assertTrue(c.isAuthoritative); assertTrue(c.isReadyForFulfillment())
        assertEquals(MissionDurationConstraints(6.0, 12.0, "8-10 sec"), c.durationConstraints)
        assertEquals(3L, c.currentGeneration)

        // A minimal payload: taskId -1 reads as unresolved (null), and with no state and no ids
        // the context is neither authoritative nor ready. An empty completionEvidence still gives
        // VIDEO, and the fallbacks fill the task title, source, briefing and objective.
        val bare = ActiveMissionContext.fromObservationStatus(JSONObject("""{"missionId":"M2","taskId":-1,"title":"Night video","completionEvidence":""}"""))
        assertNull(bare.taskId); assertFalse(bare.isAuthoritative); assertFalse(bare.isReadyForFulfillment())
        assertEquals("VIDEO", bare.requiredEvidenceType); assertEquals("Physical Observation", bare.taskTitle)
        assertEquals(listOf("PHONE_CAMERA", "", "Provide verified physical observation evidence for this mission."),
            listOf(bare.acquisitionSource, bare.briefing, bare.objective))
        assertEquals(MissionDurationConstraints.DEFAULT, bare.durationConstraints)
        // A completionEvidence of video switches the fallback task title to Video Observation.
        assertEquals("Video Observation", ActiveMissionContext.fromObservationStatus(
            JSONObject("""{"missionId":"M3","completionEvidence":"video"}""")).taskTitle)
    }

    @Test fun nullEvidenceFieldsCountAsAbsent() {
        // JSON nulls inside evidence are treated as missing rather than as text. The top-level TOP
        // source therefore stands, and with both ids present and no state field the context still
        // counts as ready.
        val c = ActiveMissionContext.fromObservationStatus(JSONObject("""{"missionId":"M1","taskId":5,"assignmentId":7,"acquisitionSource":"TOP",
            "evidence":{"evidenceId":null,"acquisitionSource":null,"clientCaptureAt":null}}"""))
        assertEquals(listOf(null, "TOP", null), listOf(c.evidenceId, c.acquisitionSource, c.clientCaptureAt))
        assertTrue(c.isReadyForFulfillment())
    }

    @Test fun aTargetRangeIsNotTheAllowedRange() {
        fun parse(text: String) = MissionDurationConstraints.fromMissionContext(ActiveMissionContext(missionId = "M", title = "t", objective = text))
        // A target range only sets the label. The allowed range comes from the valid-duration
        // wording when present, whichever comes first in the text, and otherwise falls back to
        // 5.0–15.5 as the 18-20 case shows.
        assertEquals(MissionDurationConstraints(6.0, 12.0, "8-10 sec"), parse("Film it, target 8-10 sec, valid duration 6 to 12 sec"))
        assertEquals(MissionDurationConstraints(5.0, 15.5, "18-20 sec"), parse("Film it, target 18-20 sec"))
    }

    @Test fun durationConstraintsParseAndEnforce() {
        fun ctx(text: String) = ActiveMissionContext(missionId = "M", title = "t", objective = text)
        // A reversed 12 to 6 range is not taken, so the result is the default 5.0–15.5 with the
        // default en-dash label 8–10 sec.
        assertEquals(MissionDurationConstraints(5.0, 15.5, "8–10 sec"), MissionDurationConstraints.fromMissionContext(ctx("12 to 6 sec")))
        // Of two ranges the first, 2.5-4, wins. TARGET is matched regardless of case, and a single
        // value, 3 sec, becomes the label.
        assertEquals(MissionDurationConstraints(2.5, 4.0, "3 sec"), MissionDurationConstraints.fromMissionContext(ctx("2.5-4 sec then 7 to 9 sec, TARGET 3 sec")))
        assertEquals(MissionDurationConstraints.DEFAULT, MissionDurationConstraints.fromMissionContext(null))
        // Mission JSON takes its min and max from the first task but keeps the default label.
        assertEquals(MissionDurationConstraints(3.0, 20.0, "8–10 sec"),
            MissionDurationConstraints.fromMissionJson(JSONObject("""{"tasks":[{"minDurationSeconds":3,"maxDurationSeconds":20}]}""")))
        // An empty tasks array, or a first entry that is not an object, returns the DEFAULT
        // instance itself, as assertSame checks.
        assertSame(MissionDurationConstraints.DEFAULT, MissionDurationConstraints.fromMissionJson(JSONObject("""{"tasks":[]}""")))
        assertSame(MissionDurationConstraints.DEFAULT, MissionDurationConstraints.fromMissionJson(JSONObject("""{"tasks":[1]}""")))

        val c = MissionDurationConstraints(6.0, 12.0)
        // The auto-stop threshold is one second under the max: 12 gives 11. For the narrow 5.0–5.5
        // range the expected threshold is 6.0, not 4.5.
        assertEquals(11.0, c.autoStopThresholdSeconds, 0.0)
        assertEquals(6.0, MissionDurationConstraints(5.0, 5.5).autoStopThresholdSeconds, 0.0)
        // The minimum is inclusive: exactly 6.0 passes, 5.99 does not.
        assertTrue(c.isMinimumSatisfied(6.0)); assertFalse(c.isMinimumSatisfied(5.99))
    }

    /**
     * A context that passes every guard check: both ids set, the authoritative flag on, and
     * READY_FOR_FULFILLMENT unless a state is given.
     */
    private fun authoritative(state: String = "READY_FOR_FULFILLMENT") = ActiveMissionContext(
        missionId = "M1", assignmentId = 7, taskId = 5, title = "t", objective = "o", state = state, isAuthoritative = true)

    /**
     * With capture=false, the only captured file is whatever the bound then context carries. The
     * recorded capture gets source META_GLASSES and a fixed capture time, which Allowed results
     * carry back.
     */
    private fun guard(first: ActiveMissionContext, then: ActiveMissionContext? = null, capture: Boolean = true, consent: Boolean = true): SubmissionGuardResult {
        val co = MissionContextCoordinator(first)
        then?.let(co::bindMission)
        if (capture) co.onEvidenceCaptured(tmp.newFile(), "META_GLASSES", "2025-01-01T00:00:00Z")
        return co.evaluateSubmissionGuard(consent)
    }

    /**
     * The cast makes an unexpected Allowed fail the test with a ClassCastException.
     */
    private fun reason(r: SubmissionGuardResult) = (r as Rejected).reason

    @Test fun submissionAllowedCarriesIdentitySampledNow() {
        // The first bind gives generation 1, and the ids come from the bound context.
        val r = guard(authoritative()) as Allowed
        assertEquals(listOf("M1", 5L, 7L, 1L, "META_GLASSES", "2025-01-01T00:00:00Z"),
            listOf(r.missionId, r.taskId, r.assignmentId, r.generation, r.acquisitionSource, r.clientCaptureAt))
        assertTrue(r.file.exists())
    }

    @Test fun submissionRejectionsInOrder() {
        // Each case below breaks one condition, and the reason string names the check that caught
        // it.
        assertEquals("NO_ACTIVE_CONTEXT", reason(MissionContextCoordinator().evaluateSubmissionGuard(true)))
        assertEquals("NO_CAPTURED_EVIDENCE_FILE", reason(guard(authoritative(), capture = false)))
        val deleted = MissionContextCoordinator(authoritative())
        // A capture whose file was deleted counts the same as no capture.
        deleted.onEvidenceCaptured(tmp.newFile().also { it.delete() })
        assertEquals("NO_CAPTURED_EVIDENCE_FILE", reason(deleted.evaluateSubmissionGuard(true)))

        // A consent rejection still carries the captured file and the consent flag, so the caller
        // keeps the capture.
        val noConsent = guard(authoritative(), consent = false) as Rejected
        assertEquals("CONSENT_NOT_GIVEN", noConsent.reason)
        assertNotNull(noConsent.capturedFile); assertFalse(noConsent.consentGiven)

        // Same-mission soft merges keep the capture binding they bring.
        val file = tmp.newFile()
        // The soft-bound copy brings a capture tied to mission M2 while M1 is active. The message
        // shows both ids, and the rejection still carries the file and consent.
        val mm = guard(authoritative(), authoritative().copy(capturedEvidenceFile = file, capturedEvidenceMissionId = "M2"), false) as Rejected
        assertEquals("CAPTURE_MISSION_MISMATCH: capture=M2 active=M1", mm.reason)
        assertEquals(file, mm.capturedFile); assertTrue(mm.consentGiven)
        // The mission id m1 matches M1, so that comparison ignores case. The assignment check then
        // catches 99 against the active 7.
        assertEquals("CAPTURE_ASSIGNMENT_MISMATCH: capture=99 active=7", reason(guard(authoritative(), authoritative().copy(
            capturedEvidenceFile = file, capturedEvidenceMissionId = "m1", capturedEvidenceAssignmentId = 99), false)))

        // A fresh bind of a non-authoritative context nulls both ids.
        assertEquals("TASK_ID_UNRESOLVED", reason(guard(authoritative().copy(isAuthoritative = false))))
        // Soft merges take ids and the authoritative flag as given.
        assertEquals("ASSIGNMENT_ID_UNRESOLVED", reason(guard(authoritative(), authoritative().copy(assignmentId = null))))
        assertEquals("CONTEXT_NOT_AUTHORITATIVE", reason(guard(authoritative(), authoritative().copy(isAuthoritative = false))))
        // An EXPIRED state is refused, and the message also reports status ACCEPTED.
        assertEquals("ASSIGNMENT_STATE_PROHIBITS_SUBMISSION: state=EXPIRED status=ACCEPTED", reason(guard(authoritative("EXPIRED"))))
    }

    /**
     * Terms hash shared by the default view and the default choice; a choice with another hash
     * conflicts.
     */
    private val terms = WalletTerms(sha256 = "h1")
    private fun view(intent: WalletReceipt? = null, legacy: Boolean = false) = WalletView(terms, intent, legacy)
    /**
     * Receipt builder: only version, preference and receiptId vary. The rest is fixed, including
     * mission M1, assignment 7, task 5 and status PENDING.
     */
    private fun receipt(version: Int = 2, preference: String = "ACCUMULATE", receiptId: String? = null) = WalletReceipt(
        "i", version, preference, "t", receiptId, null, null, "M1", 7, 5, null, "PENDING", "A", "C", true, false)
    /**
     * Defaults: an IMMEDIATE choice at version 0 on the same terms, expiring at 900_000. The
     * second argument to action is the current time against which expiry is judged.
     */
    private fun choice(c: String = "IMMEDIATE", v: Int = 0, terms: String = "h1", expires: Long = 900_000) =
        WalletPendingChoice(c, v, terms, expires)

    @Test fun walletPendingChoiceActions() {
        // Retried: version 0 with no intent, or version 2 matching an intent at version 2 that
        // still prefers ACCUMULATE.
        assertEquals(RETRY_CHOICE_ONLY, choice().action(view(), 0))
        assertEquals(RETRY_CHOICE_ONLY, choice(v = 2).action(view(receipt()), 0))

        // With now 0, an expiry of 900_001 is too far ahead and is forgotten, while 900_000 is
        // kept. An expiry equal to now, 1_000 at 1_000, also counts as expired.
        assertEquals(FORGET, choice(expires = 900_001).action(view(), 0))
        assertEquals(FORGET, choice(expires = 1_000).action(view(), 1_000))
        // An unknown choice that has expired is forgotten, not a conflict, so expiry is decided
        // before the choice name.
        assertEquals(FORGET, choice(c = "BOGUS", expires = 0).action(view(), 0))
        // Also forgotten: an intent that already has a receipt, a legacy view, or a choice equal
        // to what the intent already holds.
        assertEquals(FORGET, choice(v = 2).action(view(receipt(receiptId = "R")), 0))
        assertEquals(FORGET, choice().action(view(legacy = true), 0))
        assertEquals(FORGET, choice(c = "ACCUMULATE", v = 2).action(view(receipt()), 0))

        // Conflicts: an unknown choice that has not expired, a negative version, version 1 against
        // an intent at version 2 or against no intent, and a different terms hash.
        assertEquals(CONFLICT, choice(c = "BOGUS").action(view(), 0))
        assertEquals(CONFLICT, choice(v = -1).action(view(), 0))
        assertEquals(CONFLICT, choice(v = 1).action(view(receipt()), 0))
        assertEquals(CONFLICT, choice(v = 1).action(view(), 0))
        assertEquals(CONFLICT, choice(terms = "h0").action(view(), 0))
    }
}
