// Stand-in for the SignalR hubs of ThrallVision's app server (not the real one): the ASP.NET Core
// SignalR protocol as the Java client com.microsoft.signalr 9.x speaks it. POST {hub}/negotiate
// (negotiateVersion 1, WebSockets only; a valid bearer or access_token is required, else 401),
// then a WebSocket at {hub}?id=<connectionToken> carrying JSON frames ended by \u001e: handshake,
// invocations (type 1) answered with completions (type 3), pings (6) and close (7). Connections are
// bound to the token's party; hub methods are registered with on(), the server pushes with send().
package com.obrotix.thrallvision.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

private const val RS = '\u001e'

class Hub(val server: ThrallServer, val path: String) {
    /** One client connection, bound to the party whose token opened it. */
    inner class Conn(val connectionId: String, val partyId: Long) {
        @Volatile internal var ws: WebSocket? = null
        @Volatile internal var handshaken = false
        val hub: Hub get() = this@Hub
        /** Invokes [method] on this client; false when the connection is gone. */
        fun send(method: String, vararg args: Any?): Boolean = frame(JsonObject().apply {
            addProperty("type", 1); addProperty("target", method); add("arguments", gson.toJsonTree(args))
        })
        internal fun frame(msg: JsonObject): Boolean = ws?.send(gson.toJson(msg) + RS) ?: false
        /** Sends a close message (with [error] if given), closes the socket and forgets the connection. */
        fun close(error: String? = null) {
            frame(JsonObject().apply { addProperty("type", 7); error?.let { addProperty("error", it) } })
            ws?.close(1000, null)
            gone(this)
        }
    }

    /** A client's invocation of a hub method. */
    class Call(val conn: Conn, val method: String, val args: JsonArray) {
        val partyId: Long get() = conn.partyId
        fun arg(i: Int): JsonElement? = if (i < args.size()) args[i].takeUnless { it.isJsonNull } else null
        fun string(i: Int): String? = arg(i)?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
        fun long(i: Int): Long? = arg(i)?.asLong
        fun double(i: Int): Double? = arg(i)?.asDouble
        fun <T> arg(i: Int, type: Class<T>): T = gson.fromJson(args[i], type)
    }

    data class Invocation(val partyId: Long, val connectionId: String, val method: String, val args: JsonArray)

    private val methods = ConcurrentHashMap<String, (Call) -> Any?>()
    private val pending = ConcurrentHashMap<String, Conn>()
    private val conns = ConcurrentHashMap<String, Conn>()
    private val log = ArrayDeque<Invocation>()
    val onDisconnected = CopyOnWriteArrayList<(Conn) -> Unit>()
    /** Invocations received from clients (bounded, oldest dropped). */
    val received: List<Invocation> get() = synchronized(log) { log.toList() }

    init {
        server.post("$path/negotiate") { negotiate(it) }
        server.get(path) { upgrade(it) }
    }

    /** Registers hub method [name] (case-insensitive). The handler's return value is the result; Unit/null give none; a throw gives an error. */
    fun on(name: String, handler: (Call) -> Any?) { methods[name.lowercase()] = handler }

    fun connections(partyId: Long? = null): List<Conn> = conns.values.filter { partyId == null || it.partyId == partyId }
    fun isConnected(partyId: Long): Boolean = conns.values.any { it.partyId == partyId }
    /** Server-to-client call on all of [partyId]'s connections; returns how many got it. */
    fun send(partyId: Long, method: String, vararg args: Any?): Int = connections(partyId).count { it.send(method, *args) }
    fun broadcast(method: String, vararg args: Any?, except: Long? = null): Int =
        conns.values.count { it.partyId != except && it.send(method, *args) }
    /** Drops [partyId]'s connections as the server would (close message with [error]); returns how many. */
    fun dropParty(partyId: Long, error: String? = "Connection dropped by the server."): Int =
        connections(partyId).onEach { it.close(error) }.size

    internal fun ping() = conns.values.forEach { it.frame(JsonObject().apply { addProperty("type", 6) }) }
    internal fun closeAll() = conns.values.forEach { it.close(null) }

    private fun negotiate(req: Req): MockResponse {
        val pid = req.partyId ?: return err(401, "Unauthorized")
        val token = UUID.randomUUID().toString()
        val conn = Conn(UUID.randomUUID().toString(), pid).also { pending[token] = it }
        return json(mapOf("negotiateVersion" to 1, "connectionId" to conn.connectionId, "connectionToken" to token,
            "availableTransports" to listOf(mapOf("transport" to "WebSockets", "transferFormats" to listOf("Text", "Binary")))))
    }

    private fun upgrade(req: Req): MockResponse {
        if (!req.header("Upgrade").equals("websocket", ignoreCase = true)) return err(400, "WebSocket upgrade expected.")
        val pid = req.partyId
        val id = req.query("id")
        val conn = if (id == null) Conn(UUID.randomUUID().toString(), pid ?: return err(401, "Unauthorized")) // skipNegotiation
            else pending.remove(id)?.takeIf { pid == null || pid == it.partyId } ?: return err(404, "No connection with id $id.")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { conn.ws = webSocket }
            override fun onMessage(webSocket: WebSocket, text: String) =
                text.split(RS).filter { it.isNotBlank() }.forEach { handle(conn, it) }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onMessage(webSocket, bytes.utf8())
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(conn) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(conn)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(conn)
        })
    }

    private fun gone(conn: Conn) {
        if (conns.remove(conn.connectionId) != null) onDisconnected.forEach { it(conn) }
    }

    private fun handle(conn: Conn, text: String) {
        val msg = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
        if (!conn.handshaken) {
            if (msg.get("protocol")?.asString != "json") {
                conn.ws?.send("{\"error\":\"Only the json protocol is supported.\"}$RS"); conn.ws?.close(1000, null); return
            }
            conn.handshaken = true
            conn.ws?.send("{}$RS")
            conns[conn.connectionId] = conn
            return
        }
        when (msg.get("type")?.asInt) {
            1 -> invoke(conn, msg)
            7 -> conn.ws?.close(1000, null)
        }
    }

    private fun invoke(conn: Conn, msg: JsonObject) {
        val target = msg.get("target")?.asString ?: return
        val id = msg.get("invocationId")?.takeUnless { it.isJsonNull }?.asString
        val args = msg.get("arguments")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        synchronized(log) { log.addLast(Invocation(conn.partyId, conn.connectionId, target, args)); while (log.size > 500) log.removeFirst() }
        val reply = JsonObject().apply { addProperty("type", 3); addProperty("invocationId", id) }
        try {
            val handler = methods[target.lowercase()] ?: throw IllegalStateException("Failed to invoke '$target'. Method does not exist.")
            val result = handler(Call(conn, target, args))
            if (result != null && result != Unit) reply.add("result", gson.toJsonTree(result))
        } catch (e: Exception) {
            reply.addProperty("error", e.message ?: "An unexpected error occurred invoking '$target' on the server.")
        }
        if (id != null) conn.frame(reply)
    }
}
