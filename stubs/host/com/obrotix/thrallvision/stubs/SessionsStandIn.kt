// Stand-in for the Live ThrallCast part of ThrallVision's app server (not the real one), state in
// memory: session registration (POST /api/sessions {displayName, role}; the app's caller names no
// path, so this plain one was chosen), JPEG frame uploads (POST /api/VideoFrame/{sessionId}, bearer
// required), Live Vantage availability (POST /api/livevantage/availability {status}; "available"
// lapses after five minutes), the telemetry and LiveLink hub methods of a See'er's stream, and
// admin calls for the far side: a Watch'er's watch request, a director's Super-Watcher command, a
// voice bid and its answer, a Live Vantage visitor request.
package com.obrotix.thrallvision.stubs

import com.google.gson.JsonObject
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class SessionsStandIn(private val server: ThrallServer) {
    class Session(val sessionId: String, val seeerPartyId: Long, val operatorName: String, val role: String, val shareToken: String) {
        val startTime: String = Instant.now().toString()
        @Volatile var endTime: String? = null
        val members: MutableSet<Long> = ConcurrentHashMap.newKeySet()
        val telemetry = CopyOnWriteArrayList<String>()
        val isActive: Boolean get() = endTime == null
    }
    class Frame(val bytes: ByteArray, val receivedAtMs: Long)
    data class Location(val latitude: Double, val longitude: Double, val accuracyMeters: Double, val deviceTimestampEpochMs: Long, val provider: String)
    data class AvailabilityNotice(val partyId: Long, val sessionId: String?, val phones: List<String>, val note: String)

    val sessions = ConcurrentHashMap<String, Session>()
    /** Uploaded frames by session id, oldest first, the last 300 of each. */
    val frames = ConcurrentHashMap<String, MutableList<Frame>>()
    val locations = ConcurrentHashMap<Long, Location>()
    val superWatcherReadiness = ConcurrentHashMap<Long, JsonObject>()
    val availabilityNotices = CopyOnWriteArrayList<AvailabilityNotice>()
    /** LiveLink connection ids of each stream's host group. */
    val streamHosts = ConcurrentHashMap<String, MutableSet<String>>()
    /** Until when each Live Vantage host is available (epoch ms). */
    val liveVantageUntil = ConcurrentHashMap<Long, Long>()

    private fun nameOf(partyId: Long) = server.auth.nameOf(partyId) ?: "Party $partyId"
    fun framesOf(sessionId: String): List<Frame> = frames[sessionId]?.let { synchronized(it) { it.toList() } }.orEmpty()
    fun isLiveVantageAvailable(partyId: Long) = (liveVantageUntil[partyId] ?: 0L) > System.currentTimeMillis()

    /** The registered sessions that run (GetActiveSessions, WatcherStandIn.kt). */
    fun activeSessions(): List<Map<String, Any?>> =
        sessions.values.filter { it.isActive }.map {
            mapOf("sessionId" to it.sessionId, "operatorName" to it.operatorName, "startTime" to it.startTime, "endTime" to it.endTime,
                "isActive" to true, "seeerPartyId" to it.seeerPartyId, "city" to "", "state" to "", "country" to "")
        }

    /** The connected See'ers' last locations (GetAllActiveSeeErs, WatcherStandIn.kt); live while a session runs. */
    fun activeSeeErs(): List<Map<String, Any?>> =
        locations.filter { (pid, _) -> server.telemetryHub.isConnected(pid) }.map { (pid, l) ->
            mapOf("partyId" to pid, "latitude" to l.latitude, "longitude" to l.longitude,
                "isThrallCasting" to sessions.values.any { it.seeerPartyId == pid && it.isActive })
        }

    internal fun install() {
        server.post("/api/sessions") { req ->
            val pid = req.requireParty()
            val token = UUID.randomUUID().toString().replace("-", "")
            val session = Session(UUID.randomUUID().toString(), pid, req.string("displayName") ?: nameOf(pid), req.string("role") ?: "Seeer", token)
            sessions[session.sessionId] = session
            val base = server.baseUrl
            json(mapOf("sessionId" to session.sessionId, "shareToken" to token, "liveUrl" to "$base/live/$token",
                "replayUrl" to "$base/replay/$token", "mapUrl" to "$base/map/$token"))
        }
        server.post("/api/VideoFrame/{sessionId}") { req ->
            req.requireParty()
            val bytes = req.bodyBytes
            if (bytes.size < 4 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) throw HttpError(415, "A JPEG image is expected.")
            val list = frames.getOrPut(req.param("sessionId")) { ArrayList() }
            val count = synchronized(list) { list.add(Frame(bytes, System.currentTimeMillis())); if (list.size > 300) list.removeAt(0); list.size }
            json(mapOf("received" to count))
        }
        server.post("/api/livevantage/availability") { req ->
            val pid = req.requireParty()
            when (req.string("status")) {
                "available" -> liveVantageUntil[pid] = System.currentTimeMillis() + 5 * 60_000L
                "offline" -> liveVantageUntil.remove(pid)
                else -> throw HttpError(400, "status must be available or offline.")
            }
            json(mapOf("status" to if (isLiveVantageAvailable(pid)) "available" else "offline", "expiresAt" to liveVantageUntil[pid]))
        }

        val hub = server.telemetryHub
        fun owned(call: Hub.Call) = sessions[call.string(0)]?.takeIf { it.seeerPartyId == call.partyId }
        hub.on("JoinSession") { call -> sessions[call.string(0)]?.members?.add(call.partyId); Unit }
        hub.on("LeaveSession") { call ->
            sessions[call.string(0)]?.members?.remove(call.partyId)
            owned(call)?.let { if (it.isActive) it.endTime = Instant.now().toString() }
            Unit
        }
        hub.on("SendTelemetry") { call ->
            val session = sessions[call.string(0)] ?: return@on Unit
            session.telemetry += call.string(1).orEmpty()
            session.members.filter { it != call.partyId }.forEach { hub.send(it, "ReceiveTelemetry", session.sessionId, call.string(1)) }
            Unit
        }
        hub.on("ReportSuperWatcherReadiness") { call -> call.arg(0)?.takeIf { it.isJsonObject }?.let { superWatcherReadiness[call.partyId] = it.asJsonObject }; Unit }
        hub.on("SendGpsLocation") { call ->
            val location = Location(call.double(0) ?: 0.0, call.double(1) ?: 0.0, call.double(2) ?: 0.0, call.long(3) ?: 0L, call.string(4).orEmpty())
            locations[call.partyId] = location
            val live = sessions.values.any { it.seeerPartyId == call.partyId && it.isActive }
            hub.broadcast("ReceiveSeeErLocation", call.partyId, location.latitude, location.longitude, live, false,
                server.partyRoles[call.partyId] ?: "Seeer", except = call.partyId)
            Unit
        }
        hub.on("RequestFeedAccess") { call -> hub.send(call.long(0) ?: 0L, "ReceiveWatchRequest", call.partyId, nameOf(call.partyId)); Unit }
        hub.on("AcceptWatchRequest") { call ->
            val watcher = call.long(0) ?: 0L
            sessions[call.string(1)]?.members?.add(watcher)
            hub.send(watcher, "WatchRequestAccepted", call.string(1))
            Unit
        }
        hub.on("DeclineWatchRequest") { call -> hub.send(call.long(0) ?: 0L, "WatchRequestDeclined", call.long(0), nameOf(call.partyId)); Unit }
        hub.on("BroadcastAvailability") { call ->
            availabilityNotices += AvailabilityNotice(call.partyId, null, call.arg(0, Array<String>::class.java).toList(), call.string(1).orEmpty()); Unit
        }
        hub.on("BroadcastAvailabilityForSession") { call ->
            availabilityNotices += AvailabilityNotice(call.partyId, call.string(0), call.arg(1, Array<String>::class.java).toList(), call.string(2).orEmpty()); Unit
        }

        val liveLink = server.liveLinkHub
        liveLink.on("JoinStreamHostGroup") { call -> streamHosts.getOrPut(call.string(0).orEmpty()) { ConcurrentHashMap.newKeySet() } += call.conn.connectionId; Unit }
        liveLink.on("LeaveStreamGroup") { call -> streamHosts[call.string(0)]?.remove(call.conn.connectionId); Unit }
        liveLink.onDisconnected += { conn -> streamHosts.values.forEach { it.remove(conn.connectionId) } }

        fun Req.long(name: String): Long = json.get(name)?.takeUnless { it.isJsonNull }?.asLong ?: throw HttpError(400, "$name required")
        fun delivered(n: Int) = json(mapOf("delivered" to n))
        server.admin("watch-request") { req ->
            val watcher = req.long("watcherPartyId")
            delivered(hub.send(req.long("seeerPartyId"), "ReceiveWatchRequest", watcher, req.string("watcherName") ?: nameOf(watcher)))
        }
        server.admin("super-watcher-command") { req ->
            val command = mapOf("id" to UUID.randomUUID().toString(), "action" to req.string("action"),
                "countdownSeconds" to (req.json.get("countdownSeconds")?.asInt ?: 0))
            json(command + ("delivered" to hub.send(req.long("partyId"), "ReceiveSuperWatcherCommand", gson.toJson(command))))
        }
        server.admin("voice-bid") { req ->
            val bidId = UUID.randomUUID().toString()
            json(mapOf("bidId" to bidId, "delivered" to hub.send(req.long("seeerPartyId"), "ReceiveVoiceBid", bidId,
                req.string("watcherName") ?: "Watch'er", req.json.get("durationSecs")?.asInt ?: 60, req.string("sessionCode").orEmpty())))
        }
        server.admin("voice-bid-response") { req ->
            delivered(hub.send(req.long("watcherPartyId"), "ReceiveVoiceBidResponse", req.string("bidId").orEmpty(), req.string("status") ?: "accepted",
                req.json.get("durationSecs")?.asInt ?: 60, req.json.get("billedDurationSecs")?.takeUnless { it.isJsonNull }?.asInt, req.string("reason")))
        }
        server.admin("live-vantage-request") { req ->
            val host = req.long("hostPartyId")
            if (!isLiveVantageAvailable(host)) throw HttpError(409, "The host is offline.")
            delivered(hub.send(host, "ReceiveLiveVantageRequest", UUID.randomUUID().toString(), req.string("roleName") ?: "Visitor", Instant.now().toString()))
        }
    }
}
