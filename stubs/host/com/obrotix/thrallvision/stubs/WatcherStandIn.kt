// Stand-in for the Watch'er side of ThrallVision's app server (not the real one), kept in memory:
// the See'ers on the map (GetAllActiveSeeErs) and their sessions (GetActiveSessions), a mission's
// perception sources (GET /api/v1/missions/{id}/sources), voice offers (POST /api/v1/mobile/voice-offer,
// relayed to the See'er as ReceiveVoiceBid), LiveLink requests (RequestLiveLink, DropLiveLink on
// /livelinkhub), talk channels (RequestTalkChannel, EndTalkChannel) and a SIP-over-WebSocket
// responder (RFC 7118) at /sip that registers, answers INVITEs into conference rooms and ends calls.
// Admin calls do the far side's part: a See'er going online or live, a mission source appearing,
// the operator approving, dropping or force-muting a LiveLink, the See'er answering a voice offer.
package com.obrotix.thrallvision.stubs

import com.google.gson.JsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the Watch'er side's state in concurrent maps and lists that are public, so the admin
 * routes and outside code change the same objects the hub handlers read. install() must run once
 * before any of these hub methods or routes answer, and it writes them onto the shared telemetry
 * and LiveLink hubs. GetActiveSessions and GetAllActiveSeeErs merge these lists with what the
 * server's sessions object reports.
 */
class WatcherStandIn(private val server: ThrallServer) {
    data class SeeEr(val partyId: Long, val latitude: Double, val longitude: Double, val isThrallCasting: Boolean)
    data class Session(
        val sessionId: String, val operatorName: String, val seeerPartyId: Long, val city: String = "",
        val state: String = "", val country: String = "", val startTime: String = Instant.now().toString(),
        val endTime: String? = null, val isActive: Boolean = true
    )
    data class VoiceOffer(
        val offerId: String, val watcherPartyId: Long, val targetSeeErPartyId: Long, val rateCentsPerMinute: Int,
        val missionId: String?, val sessionId: String, @Volatile var status: String = "pending"
    )
    data class LiveLink(val streamId: String, val partyId: Long, val connectionId: String, @Volatile var status: String = "requested")
    data class Talk(val talkSessionId: String, val sessionId: String, val conferenceRoom: String, val callerPartyId: Long,
                    val startedAt: Long = System.currentTimeMillis())
    /** A SIP call that the responder answered: who (From) joined which room or user (the request URI). */
    data class SipCall(val callId: String, val requestUri: String, val from: String, @Volatile var confirmed: Boolean = false)

    val seeErs = ConcurrentHashMap<Long, SeeEr>()
    val sessions = ConcurrentHashMap<String, Session>()
    val missionSources = ConcurrentHashMap<String, CopyOnWriteArrayList<JsonObject>>()
    val voiceOffers = CopyOnWriteArrayList<VoiceOffer>()
    val liveLinks = CopyOnWriteArrayList<LiveLink>()
    val talks = ConcurrentHashMap<String, Talk>()
    val sipCalls = ConcurrentHashMap<String, SipCall>()
    /** Every SIP message received at /sip, in order. */
    val sipReceived = CopyOnWriteArrayList<String>()

    private fun name(partyId: Long) = server.auth.nameOf(partyId) ?: "Party $partyId"

    internal fun install() {
        val telemetry = server.telemetryHub
        telemetry.on("GetActiveSessions") { call -> sessions.values.filter { it.isActive } + server.sessions.activeSessions() }
        telemetry.on("GetAllActiveSeeErs") { seeErs.values.toList() + server.sessions.activeSeeErs() }
        telemetry.on("RequestTalkChannel") { call ->
            val session = sessions[call.string(0)] ?: throw IllegalStateException("No such session.")
            val talk = Talk(UUID.randomUUID().toString(), session.sessionId, "talk_" + UUID.randomUUID().toString().take(11), call.partyId)
            talks[talk.talkSessionId] = talk
            setOf(session.seeerPartyId, call.partyId).forEach {
                telemetry.send(it, "OnTalkRequested", talk.talkSessionId, talk.sessionId, call.partyId, name(call.partyId), talk.conferenceRoom, false)
            }
            Unit
        }
        telemetry.on("EndTalkChannel") { call ->
            val talk = talks.remove(call.string(1)) ?: return@on Unit
            val seconds = (System.currentTimeMillis() - talk.startedAt) / 1000
            sessions[talk.sessionId]?.seeerPartyId?.takeIf { it != call.partyId }
                ?.let { telemetry.send(it, "OnTalkEnded", talk.talkSessionId, talk.sessionId, seconds) }
            Unit
        }

        val liveLink = server.liveLinkHub
        liveLink.on("RequestLiveLink") { call ->
            liveLinks.add(LiveLink(call.string(0) ?: throw IllegalArgumentException("streamId required"), call.partyId, call.conn.connectionId)); Unit
        }
        liveLink.on("DropLiveLink") { call ->
            liveLinks.filter { it.streamId == call.string(1) && it.partyId == call.partyId }.forEach { it.status = "dropped" }; Unit
        }

        server.get("/api/v1/missions/{missionId}/sources") { req ->
            req.requireParty()
            json(mapOf("sources" to missionSources[req.param("missionId")].orEmpty()))
        }
        server.post("/api/v1/mobile/voice-offer") { req ->
            val watcher = req.requireParty()
            val target = req.json.get("targetSeeErPartyId")?.asLong ?: throw HttpError(400, "targetSeeErPartyId required")
            val rate = req.json.get("rateCentsPerMinute")?.asInt?.takeIf { it > 0 } ?: throw HttpError(400, "rateCentsPerMinute must be positive")
            val sessionId = req.string("sessionId") ?: throw HttpError(400, "sessionId required")
            if (sessions[sessionId]?.seeerPartyId != target) throw HttpError(404, "The See'er is not live in this session.")
            val offer = VoiceOffer(UUID.randomUUID().toString(), watcher, target, rate, req.string("missionId"), sessionId)
            voiceOffers.add(offer)
            server.telemetryHub.send(target, "ReceiveVoiceBid", offer.offerId, name(watcher), 0, sessionId)
            json(mapOf("offerId" to offer.offerId, "status" to offer.status))
        }

        server.admin("seeer") { req ->
            val s = SeeEr(req.json.get("partyId").asLong, req.json.get("latitude").asDouble, req.json.get("longitude").asDouble,
                req.json.get("isThrallCasting")?.asBoolean ?: false)
            seeErs[s.partyId] = s
            req.string("sessionId")?.let {
                sessions[it] = Session(it, req.string("operatorName") ?: name(s.partyId), s.partyId, req.string("city") ?: "")
            }
            json(s)
        }
        server.admin("mission-source") { req ->
            missionSources.getOrPut(req.query("missionId") ?: "29") { CopyOnWriteArrayList() }
                .add(req.json)
            json(mapOf("ok" to true))
        }
        server.admin("livelink-approve") { req -> liveLinkAdmin(req, "requested", "active", "LiveLinkApproved") }
        server.admin("livelink-drop") { req -> liveLinkAdmin(req, "active", "dropped", "LiveLinkDropped") }
        server.admin("livelink-force-mute") { req -> liveLinkAdmin(req, "active", "active", "ForceMute") }
        server.admin("voice-offer-respond") { req ->
            val offer = voiceOffers.lastOrNull { it.status == "pending" && (req.query("offerId") ?: it.offerId) == it.offerId }
                ?: throw HttpError(404, "No pending voice offer.")
            offer.status = req.query("status") ?: "accepted"
            server.telemetryHub.send(offer.watcherPartyId, "ReceiveVoiceBidResponse", offer.offerId, offer.status, 0, null, req.query("reason") ?: "")
            json(offer)
        }

        server.get("/sip") { req ->
            if (!req.header("Upgrade").equals("websocket", ignoreCase = true)) throw HttpError(400, "WebSocket upgrade expected.")
            MockResponse().setHeader("Sec-WebSocket-Protocol", "sip").withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) = sip(webSocket, text)
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {}
            })
        }
    }

    /** The operator's answer to the stream's LiveLink in state [from]: it moves to [to] and [event] reaches the Watch'er. */
    private fun liveLinkAdmin(req: Req, from: String, to: String, event: String): MockResponse {
        val link = liveLinks.lastOrNull { it.status == from && (req.query("streamId") ?: it.streamId) == it.streamId }
            ?: throw HttpError(404, "No LiveLink $from for this stream.")
        link.status = to
        val conn = server.liveLinkHub.connections(link.partyId).firstOrNull { it.connectionId == link.connectionId }
            ?: throw HttpError(410, "The Watch'er is no longer connected.")
        if (event == "ForceMute") conn.send(event) else conn.send(event, link.streamId)
        return json(link)
    }

    private fun sip(ws: WebSocket, text: String) {
        sipReceived.add(text)
        val lines = text.split("\r\n")
        val method = lines[0].substringBefore(' ')
        if (method == "SIP/2.0") return
        val headers = lines.drop(1).takeWhile { it.isNotEmpty() }.associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val callId = headers["call-id"].orEmpty()
        fun reply(code: Int, reason: String, cseq: String? = headers["cseq"], extra: String = "") = ws.send(
            "SIP/2.0 $code $reason\r\nVia: ${headers["via"]}\r\nFrom: ${headers["from"]}\r\n" +
                "To: ${headers["to"]}${if (code > 100 && headers["to"]?.contains("tag=") != true) ";tag=${callId.take(8)}" else ""}\r\n" +
                "Call-ID: $callId\r\nCSeq: $cseq\r\n$extra" + "Content-Length: 0\r\n\r\n")
        when (method) {
            "REGISTER" -> reply(200, "OK", extra = "Contact: ${headers["contact"]};expires=600\r\n")
            "INVITE" -> {
                reply(100, "Trying")
                sipCalls[callId] = SipCall(callId, lines[0].split(' ')[1], headers["from"].orEmpty())
                // Both replies carry Content-Length 0, so the INVITE is accepted with no session
                // description in the body. A SIP server that accepts a call offering media would
                // answer with its own session description, so no media is ever agreed over this
                // socket.
                reply(200, "OK", extra = "Contact: <${lines[0].split(' ')[1]};transport=ws>\r\n")
            }
            "ACK" -> sipCalls[callId]?.confirmed = true
            "BYE" -> if (sipCalls.remove(callId) != null) reply(200, "OK") else reply(481, "Call/Transaction Does Not Exist")
            "CANCEL" -> {
                sipCalls.remove(callId)
                reply(200, "OK")
            }
            else -> reply(405, "Method Not Allowed")
        }
    }
}
