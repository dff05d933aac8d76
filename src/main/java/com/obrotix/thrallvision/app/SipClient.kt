/*
 * Runs SIP signalling for one call at a time over an OkHttp WebSocket. connect() must run first:
 * it sets the domain used in every URI, and the listener sends REGISTER once the socket opens.
 * invite() stores a Dialog and sends INVITE, and handle() turns INVITE responses into State
 * callbacks. Incoming BYE gets 200 and any other request except ACK gets 501. hangup() and
 * closed() clear the dialog. Most methods that touch the dialog, cseq or socket are @Synchronized
 * on this instance.
 */
package com.obrotix.thrallvision.app

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.UUID

/**
 * A SIP user agent over WebSocket (RFC 7118): text frames on the "sip" subprotocol. It registers
 * when the socket opens and holds one call at a time (INVITE, ACK on the answer, BYE or CANCEL to
 * end it). Signalling only: no media is carried here. Every frame received goes to [onMessage].
 */
class SipClient(
    private val onMessage: (String) -> Unit,
    private val onCallState: (State) -> Unit
) {
    enum class State { IDLE, CALLING, RINGING, IN_CALL, ENDED, FAILED }

    /**
     * Holds one call's identifiers. to starts as the bare request URI and is replaced by the
     * answer's To header. established decides between BYE and CANCEL.
     */
    private class Dialog(val callId: String, val requestUri: String, val from: String, val branch: String, val inviteSeq: Int) {
        var to = "<$requestUri>"
        var established = false
    }

    private val httpClient = OkHttpClient.Builder().dns(Ipv4Dns()).build()
    /**
     * Random 8-character id used as the registered user, the Via and Contact host part, and the
     * caller when calling a See'er.
     */
    private val instance = UUID.randomUUID().toString().take(8)
    private var socket: WebSocket? = null
    @Volatile private var open = false
    private var domain = ""
    /**
     * Shared by REGISTER, INVITE and BYE. ACK and CANCEL reuse the INVITE's number instead.
     */
    private var cseq = 1
    private var dialog: Dialog? = null

    fun isConnected(): Boolean = open

    @Synchronized
    fun connect(url: String) {
        // Any previous socket is dropped. closed() ignores its later events because it is no
        // longer the current socket.
        socket?.cancel()
        val request = Request.Builder().url(url).header("Sec-WebSocket-Protocol", "sip").build()
        domain = "${request.url.host}:${request.url.port}"
        socket = httpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                open = true
                val aor = "<sip:$instance@$domain>"
                send(request("REGISTER", "sip:$domain", aor, "$aor;tag=${tag()}", UUID.randomUUID().toString(), cseq++, branch(),
                    "Expires: 600\r\n"))
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                onMessage(text)
                handle(text)
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the peer's close frame so the closing handshake can complete.
                webSocket.close(1000, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed(webSocket)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed(webSocket)
        })
    }

    /** Calls the See'er's SIP user (their party id) to negotiate their feed. */
    fun callSeeErForNegotiation(partyId: String) = invite(partyId, null, instance)

    /** Joins the conference [room] as [displayName] (party [partyId]). */
    fun joinConference(room: String, displayName: String, partyId: String) = invite(room, displayName, partyId)

    /** Ends the call: BYE once answered, CANCEL before. */
    @Synchronized
    fun hangup() {
        val d = dialog ?: return
        dialog = null
        // CANCEL repeats the INVITE's CSeq and branch so it names that pending transaction. BYE
        // starts a new transaction.
        if (d.established) send(request("BYE", d.requestUri, d.to, d.from, d.callId, cseq++, branch()))
        else send(request("CANCEL", d.requestUri, d.to, d.from, d.callId, d.inviteSeq, d.branch))
        onCallState(State.ENDED)
    }

    /** Closes the socket (a call should be hung up first). */
    @Synchronized
    fun disconnect() {
        socket?.close(1000, null)
    }

    @Synchronized
    private fun invite(user: String, displayName: String?, fromUser: String) {
        // A second invite ends the current call first, keeping one dialog at most.
        if (dialog != null) hangup()
        val uri = "sip:$user@$domain"
        val from = (displayName?.let { "\"$it\" " } ?: "") + "<sip:$fromUser@$domain>;tag=${tag()}"
        val d = Dialog(UUID.randomUUID().toString(), uri, from, branch(), cseq++)
        dialog = d
        send(request("INVITE", uri, d.to, d.from, d.callId, d.inviteSeq, d.branch))
        onCallState(State.CALLING)
    }

    @Synchronized
    private fun handle(text: String) {
        val lines = text.split("\r\n")
        // Header names are lowercased and split at the first colon. Duplicate headers keep the
        // last value, and the body after the blank line is skipped.
        val headers = lines.drop(1).takeWhile { it.isNotEmpty() }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        // Non-null only when the Call-ID matches the current call.
        val d = dialog?.takeIf { it.callId == headers["call-id"] }
        if (lines[0].startsWith("SIP/2.0 ")) {
            // "SIP/2.0 180 Ringing" splits to code 180.
            val code = lines[0].split(' ')[1].toIntOrNull() ?: return
            if (d == null || headers["cseq"]?.endsWith("INVITE") != true) return
            when {
                code == 180 || code == 183 -> onCallState(State.RINGING)
                // Only the first 2xx is acknowledged. A retransmitted 200 after established falls
                // through every branch.
                code in 200..299 && !d.established -> {
                    d.to = headers["to"] ?: d.to
                    d.established = true
                    send(request("ACK", d.requestUri, d.to, d.from, d.callId, d.inviteSeq, branch()))
                    onCallState(State.IN_CALL)
                }
                // Other 1xx codes change nothing. Any code of 300 or more ends the call as FAILED.
                code >= 300 -> {
                    dialog = null
                    onCallState(State.FAILED)
                }
            }
        } else {
            val method = lines[0].substringBefore(' ')
            if (method == "ACK") return
            // A BYE for an unknown Call-ID also gets 501.
            val ok = method == "BYE" && d != null
            send(buildString {
                append(if (ok) "SIP/2.0 200 OK\r\n" else "SIP/2.0 501 Not Implemented\r\n")
                // Echoes the request's headers. Only the first letter is capitalised, so "call-id"
                // becomes "Call-id".
                listOf("via", "from", "to", "call-id", "cseq").forEach { h -> headers[h]?.let { append("${h.replaceFirstChar { c -> c.uppercase() }}: $it\r\n") } }
                append("Content-Length: 0\r\n\r\n")
            })
            if (ok) {
                dialog = null
                onCallState(State.ENDED)
            }
        }
    }

    private fun closed(webSocket: WebSocket) {
        // Stale sockets from an earlier connect() cannot clear the current state.
        if (socket !== webSocket) return
        open = false
        if (dialog != null) {
            dialog = null
            onCallState(State.FAILED)
        }
    }

    private fun send(message: String) {
        socket?.send(message)
    }

    private fun request(method: String, uri: String, to: String, from: String, callId: String, seq: Int, branch: String, extra: String = "") =
        "$method $uri SIP/2.0\r\n" +
            "Via: SIP/2.0/WSS $instance.invalid;branch=$branch\r\n" +
            "Max-Forwards: 70\r\n" +
            "To: $to\r\n" +
            "From: $from\r\n" +
            "Call-ID: $callId\r\n" +
            "CSeq: $seq $method\r\n" +
            "Contact: <sip:$instance@$instance.invalid;transport=ws>\r\n" +
            extra +
            "Content-Length: 0\r\n\r\n"

    /**
     * "z9hG4bK" is the RFC 3261 branch prefix; the rest is random per transaction.
     */
    private fun branch() = "z9hG4bK" + UUID.randomUUID().toString().take(10)
    private fun tag() = UUID.randomUUID().toString().take(8)
}
