// Stand-in for the Mission part of ThrallVision's app server (not the real one), in memory: a
// catalogue of missions (one task each), assignments accepted by a party (admin accept-mission, what
// the commissioner and runner agree elsewhere), their fulfilment states (EXPIRED once endsAtUtc has
// passed), payout preference intents with versions, terms hashes and receipts, evidence uploads
// (headers and intent checked, the file kept), the user's media folder, live evidence captures
// (start, finalize against the mission's duration rules, commit, status) and perception-scope
// toggles with their resolutions, pushed as "PerceptionResolved" on /livelinkhub. The media server
// is not here: a finalized live capture's recording is a generated MP4 of the reported length.
package com.obrotix.thrallvision.stubs

import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class MissionsStandIn(private val server: ThrallServer) {
    data class Mission(
        val missionId: String, val taskId: Long, val commissionerPartyId: Long, val title: String,
        val objective: String, val taskTitle: String, val requiredEvidenceType: String,
        val minDurationSeconds: Double = 5.0, val maxDurationSeconds: Double = 15.5,
        val baseMinor: Long = 1500, val bonusMaximumMinor: Long = 500
    )

    /** What the app's WalletReceipt reads; the receipt fields stay null until evidence is committed. */
    data class Intent(
        val intentId: String, val version: Int, val preference: String, val selectedAtUtc: String,
        val receiptId: String? = null, val committedAtUtc: String? = null, val completionId: Long? = null,
        val missionId: String, val assignmentId: Long, val taskId: Long, val evidenceId: String? = null,
        val state: String = "SELECTED", val acceptanceStatus: String = "NOT_SUBMITTED",
        val captureStatus: String = "NOT_CAPTURED", val earningsEligible: Boolean = false,
        val payoutRequested: Boolean = false
    )

    class Evidence(val evidenceId: String, val contentType: String, val bytes: ByteArray,
                   val acquisitionSource: String, val clientCaptureAt: String?)

    class Assignment(val assignmentId: Long, val mission: Mission, val partyId: Long, val endsAtUtc: String?) {
        val acceptedAtUtc: String = Instant.now().toString()
        @Volatile var evidence: Evidence? = null
        @Volatile var intent: Intent? = null
        @Volatile var legacyEvidenceSubmitted = false
        @Volatile var perceptionScope = false
        val state: String get() = when {
            evidence != null -> "EVIDENCE_SUPPLIED"
            endsAtUtc != null && Instant.parse(endsAtUtc).isBefore(Instant.now()) -> "EXPIRED"
            else -> "AWAITING_EVIDENCE"
        }
    }

    class Capture(val streamSessionId: String, val assignment: Assignment) {
        /** RECORDING, then FINALIZED, PENDING (the media server still works) or FAILED. */
        @Volatile var status = "RECORDING"
        @Volatile var failureMessage: String? = null
        @Volatile var failureCode: String? = null
        @Volatile var durationSeconds = 0.0
        @Volatile var recording: ByteArray? = null
        val provisionalEvidenceId: String = UUID.randomUUID().toString()
    }

    val missions = ConcurrentHashMap<String, Mission>()
    val assignments = CopyOnWriteArrayList<Assignment>()
    val captures = ConcurrentHashMap<String, Capture>()
    /** Files uploaded to each party's server folder, by name. */
    val media = ConcurrentHashMap<Long, MutableMap<String, ByteArray>>()
    /** How the media server ends the next finalization: FINALIZED, PENDING or FAILED. */
    @Volatile var nextFinalization = "FINALIZED"
    private val ids = AtomicLong(5000)

    init {
        add(Mission("6f1d2c7e-3b8a-4e59-9d0c-2a7b5e1f4c01", 701, 2002, "Harbour gate photo",
            "Photograph the north harbour gate with the opening hours sign readable.", "Physical Observation", "PHOTO"))
        add(Mission("9a4e8b21-7c3d-4f6a-8e2b-5d1c0f9a7b02", 702, 2002, "Market square video",
            "Record the market square fountain. Valid duration 6 to 12 sec, target 8-10 sec.", "Video Observation", "VIDEO",
            minDurationSeconds = 6.0, maxDurationSeconds = 12.0))
    }

    fun add(mission: Mission): Mission = mission.also { missions[it.missionId.lowercase()] = it }

    private fun now() = Instant.now().toString()
    private fun fail(code: Int, message: String): Nothing = throw HttpError(code, message)
    /** Mission errors answer {"message": ...}, as the app reads them. */
    private fun missionRoute(method: String, path: String, handler: Handler) = server.route(method, path) { req ->
        try { handler(req) } catch (e: HttpError) { json(mapOf("message" to e.message, "error" to e.message), e.code) }
    }
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun terms(a: Assignment) = linkedMapOf<String, Any>("assignmentId" to a.assignmentId, "taskId" to a.mission.taskId,
        "currency" to "USD", "baseMinor" to a.mission.baseMinor, "bonusMaximumMinor" to a.mission.bonusMaximumMinor).let {
        it + ("sha256" to sha256(it.values.joinToString("|").toByteArray()))
    }

    /** The observation status the app lists (ActiveMissionContext.fromObservationStatus). */
    fun status(a: Assignment) = mapOf(
        "missionId" to a.mission.missionId, "taskId" to a.mission.taskId, "assignmentId" to a.assignmentId,
        "commissionerPartyId" to a.mission.commissionerPartyId, "fulfillerPartyId" to a.partyId,
        "state" to a.state, "assignmentStatus" to "ACCEPTED", "title" to a.mission.title,
        "objective" to a.mission.objective, "taskTitle" to a.mission.taskTitle,
        "requiredEvidenceType" to a.mission.requiredEvidenceType, "endsAtUtc" to a.endsAtUtc,
        "acceptedAtUtc" to a.acceptedAtUtc,
        "evidence" to a.evidence?.let { mapOf("evidenceId" to it.evidenceId, "acquisitionSource" to it.acquisitionSource, "clientCaptureAt" to it.clientCaptureAt) }
    )

    /** The signed-in party's accepted assignment of the path's mission and task. */
    private fun assignment(req: Req): Assignment {
        val party = req.requireParty()
        val a = assignments.firstOrNull { it.partyId == party && it.mission.missionId.equals(req.param("missionId"), true) }
            ?: fail(404, "No accepted assignment of this Mission for this account.")
        if (req.params["taskId"]?.let { it != a.mission.taskId.toString() } == true) fail(404, "Unknown task.")
        return a
    }

    fun accept(partyId: Long, mission: Mission, endsAtUtc: String?): Assignment =
        Assignment(ids.incrementAndGet(), mission, partyId, endsAtUtc).also { assignments += it }

    fun savePreference(req: Req): MockResponse {
        val a = assignment(req)
        val choice = req.string("preference")
        if (choice !in listOf("IMMEDIATE", "ACCUMULATE")) fail(400, "preference must be IMMEDIATE or ACCUMULATE.")
        if (req.string("assignmentId") != a.assignmentId.toString()) fail(409, "Assignment changed.")
        if (req.string("termsSha256") != terms(a)["sha256"]) fail(409, "Terms changed. Review them again.")
        val current = a.intent
        if (a.legacyEvidenceSubmitted || current?.receiptId != null) fail(409, "Evidence already submitted; the preference is fixed.")
        if (req.string("expectedVersion")?.toIntOrNull() != (current?.version ?: 0)) fail(409, "Preference changed in another client.")
        val next = Intent(current?.intentId ?: UUID.randomUUID().toString(), (current?.version ?: 0) + 1, choice!!, now(),
            missionId = a.mission.missionId, assignmentId = a.assignmentId, taskId = a.mission.taskId)
        a.intent = next
        return json(next)
    }

    fun submitEvidence(req: Req): MockResponse {
        val a = assignment(req)
        if (a.state != "AWAITING_EVIDENCE") fail(409, "Mission is ${a.state}; evidence cannot be submitted.")
        val type = req.header("Content-Type")?.substringBefore(';')?.trim()
        val b = req.bodyBytes
        when (type) {
            "image/jpeg" -> if (b.size < 3 || b[0] != 0xFF.toByte() || b[1] != 0xD8.toByte()) fail(400, "Body is not a JPEG image.")
            "video/mp4" -> if (b.size < 8 || String(b, 4, 4) != "ftyp") fail(400, "Body is not an MP4 video.")
            else -> fail(415, "Evidence must be image/jpeg or video/mp4.")
        }
        val source = req.header("X-Acquisition-Source") ?: "PHONE_CAMERA"
        if (source !in listOf("PHONE_CAMERA", "LIVE_STREAM_CAPTURE", "WEARABLE_IMPORT", "DEVICE_IMPORT")) fail(400, "Unknown acquisition source.")
        val intentId = req.header("X-TV-Submission-Intent")
        val intent = a.intent
        if (intentId != null && (intent == null || intent.intentId != intentId || intent.receiptId != null ||
                req.header("X-TV-Preference-Version") != intent.version.toString() ||
                req.header("X-TV-Payout-Preference") != intent.preference)) fail(409, "Payout preference changed. Refresh.")
        val evidence = Evidence(UUID.randomUUID().toString(), type!!, b, source, req.query("clientCaptureAt"))
        a.evidence = evidence
        if (intentId != null) a.intent = intent!!.copy(receiptId = UUID.randomUUID().toString(), committedAtUtc = now(),
            completionId = ids.incrementAndGet(), evidenceId = evidence.evidenceId, state = "COMMITTED", acceptanceStatus = "AWAITING_REVIEW")
        else a.legacyEvidenceSubmitted = true
        return json(mapOf("evidence" to mapOf("evidenceId" to evidence.evidenceId, "acquisitionSource" to source,
            "clientCaptureAt" to evidence.clientCaptureAt)), 201)
    }

    private fun capture(req: Req): Capture = assignment(req).let { a ->
        captures[req.param("sessionId")]?.takeIf { it.assignment === a } ?: fail(404, "Unknown live capture.")
    }

    private fun captureStatus(c: Capture) = mapOf("streamSessionId" to c.streamSessionId, "status" to c.status,
        "failureMessage" to c.failureMessage, "failureCode" to c.failureCode,
        "provisionalEvidenceId" to c.provisionalEvidenceId.takeIf { c.status == "FINALIZED" },
        "durationSeconds" to c.durationSeconds, "sha256" to c.recording?.let(::sha256))

    /** The media server's end of a capture: FINALIZED, PENDING or FAILED. */
    private fun finish(c: Capture, status: String = nextFinalization) {
        c.status = status
        if (c.status == "FAILED") { c.failureMessage = "Media server could not assemble the recording."; c.failureCode = "MEDIA_ASSEMBLY_FAILED" }
        // A minimal MP4 (ftyp box, then an mdat of about 20 kB per second) stands for the recording.
        if (c.status == "FINALIZED") c.recording = byteArrayOf(0, 0, 0, 16) + "ftypisom".toByteArray() + ByteArray(4) +
            ByteArray((c.durationSeconds * 20_000).toInt()) { (it % 251).toByte() }
    }

    internal fun install() {
        missionRoute("GET", "/api/v1/mission-fulfillment") { req ->
            val party = req.requireParty()
            json(assignments.filter { it.partyId == party }.map(::status))
        }
        missionRoute("GET", "/api/v1/mission-fulfillment/{missionId}/tasks/{taskId}/payout-preference") { req ->
            val a = assignment(req)
            json(mapOf("terms" to terms(a), "intent" to a.intent, "legacyEvidenceSubmitted" to a.legacyEvidenceSubmitted))
        }
        missionRoute("POST", "/api/v1/mission-fulfillment/{missionId}/tasks/{taskId}/payout-preference") { savePreference(it) }
        missionRoute("POST", "/api/v1/mission-fulfillment/{missionId}/tasks/{taskId}/evidence") { submitEvidence(it) }
        missionRoute("POST", "/api/v1/media/upload") { req ->
            val party = req.requireParty()
            val ext = when (req.header("Content-Type")?.substringBefore(';')) { "image/jpeg" -> "jpg"; "video/mp4" -> "mp4"; else -> fail(415, "Unsupported media.") }
            if (req.bodyBytes.isEmpty()) fail(400, "Empty upload.")
            val name = "${UUID.randomUUID()}.$ext"
            media.getOrPut(party) { ConcurrentHashMap() }[name] = req.bodyBytes
            json(mapOf("url" to "${server.baseUrl}/api/v1/media/$party/$name"), 201)
        }
        missionRoute("POST", "/api/v1/missions/{missionId}/perception-scope") { req ->
            val a = assignment(req)
            if (a.state != "AWAITING_EVIDENCE") fail(409, "Mission is ${a.state}.")
            a.perceptionScope = req.json.get("enabled")?.asBoolean ?: fail(400, "enabled required.")
            json(mapOf("missionId" to a.mission.missionId, "enabled" to a.perceptionScope))
        }
        val live = "/api/v1/mission-fulfillment/{missionId}/tasks/{taskId}/live-capture"
        missionRoute("POST", live) { req ->
            val a = assignment(req)
            if (a.state != "AWAITING_EVIDENCE") fail(409, "Mission is ${a.state}.")
            val c = Capture(UUID.randomUUID().toString(), a).also { captures[it.streamSessionId] = it }
            json(mapOf("streamSessionId" to c.streamSessionId,
                "signalingUrl" to server.baseUrl.replace("http://", "ws://") + "/WebRTCApp/websocket"), 201)
        }
        missionRoute("POST", "$live/{sessionId}/finalize") { req ->
            val c = capture(req)
            if (c.status != "RECORDING") fail(409, "Capture already finalized.")
            val seconds = req.json.get("durationSeconds")?.asDouble ?: fail(400, "durationSeconds required.")
            val m = c.assignment.mission
            if (seconds < m.minDurationSeconds || seconds > m.maxDurationSeconds) {
                c.status = "FAILED"; c.failureCode = "DURATION_OUT_OF_RANGE"
                c.failureMessage = "Capture lasted %.1f s; the Mission requires %.1f–%.1f s.".format(seconds, m.minDurationSeconds, m.maxDurationSeconds)
                return@missionRoute json(captureStatus(c) + ("message" to c.failureMessage), 422)
            }
            c.durationSeconds = seconds
            finish(c)
            json(captureStatus(c), if (c.status == "PENDING") 202 else 200)
        }
        missionRoute("GET", "$live/{sessionId}") { req -> json(captureStatus(capture(req))) }
        missionRoute("GET", "$live/{sessionId}/recording") { req ->
            MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(capture(req).recording ?: fail(409, "Not finalized.")))
        }
        missionRoute("POST", "$live/{sessionId}/commit") { req ->
            val c = capture(req)
            if (c.status != "FINALIZED" || req.string("provisionalEvidenceId") != c.provisionalEvidenceId) fail(409, "No finalized provisional evidence.")
            if (c.assignment.state != "AWAITING_EVIDENCE") fail(409, "Mission is ${c.assignment.state}.")
            val e = Evidence(UUID.randomUUID().toString(), "video/mp4", c.recording!!, "LIVE_STREAM_CAPTURE", null)
            c.assignment.evidence = e
            c.assignment.legacyEvidenceSubmitted = true
            json(mapOf("evidenceId" to e.evidenceId))
        }

        // What people elsewhere do: a mission accepted for a party, the media server finishing a
        // pending capture, and a perception resolved in a mission with its scope on.
        missionRoute("POST", "/admin/accept-mission") { req ->
            val party = req.string("partyId")?.toLongOrNull() ?: fail(400, "partyId required.")
            val mission = req.string("missionId")?.let { missions[it.lowercase()] ?: fail(404, "Unknown mission.") }
                ?: add(Mission(UUID.randomUUID().toString(), ids.incrementAndGet(), 2002, req.string("title") ?: "Field observation",
                    req.string("objective") ?: "", req.string("taskTitle") ?: "Physical Observation", req.string("requiredEvidenceType") ?: "PHOTO"))
            if (mission.commissionerPartyId == party) fail(409, "A commissioner cannot run their own Mission.")
            json(status(accept(party, mission, req.string("endsAtUtc"))))
        }
        missionRoute("POST", "/admin/finish-live-capture") { req ->
            val c = captures[req.string("streamSessionId")] ?: fail(404, "Unknown live capture.")
            finish(c, req.string("status") ?: "FINALIZED")
            json(captureStatus(c))
        }
        missionRoute("POST", "/admin/resolve-perception") { req ->
            val party = req.string("partyId")?.toLongOrNull() ?: fail(400, "partyId required.")
            val a = assignments.firstOrNull { it.partyId == party && it.mission.missionId.equals(req.string("missionId"), true) }
                ?: fail(404, "No such assignment.")
            if (!a.perceptionScope) fail(409, "Perception scope is off for this Mission.")
            val event = mapOf("publicObservationId" to UUID.randomUUID().toString(), "streamId" to (req.string("streamId") ?: "mission-${a.assignmentId}"),
                "missionPublicId" to a.mission.missionId, "eventType" to (req.string("eventType") ?: "IDENTIFIER_OBSERVED"),
                "resolutionState" to "RESOLVED", "identifierType" to (req.string("identifierType") ?: "LICENSE_PLATE"),
                "identifierNamespace" to req.string("identifierNamespace"), "rawValue" to (req.string("rawValue") ?: ""),
                "thrallZoneId" to req.string("thrallZoneId")?.toIntOrNull(), "physicalEntityName" to req.string("physicalEntityName"),
                "physicalEntityType" to req.string("physicalEntityType"), "observedAtUtc" to now())
            json(mapOf("delivered" to server.liveLinkHub.send(party, "PerceptionResolved", event)))
        }
    }
}
