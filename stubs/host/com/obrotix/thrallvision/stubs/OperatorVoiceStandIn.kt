// Stand-in for the Operator's voice model (not the real one): the WebSocket proxy in front of
// Gemini Live that GeminiA2aClient talks to (ws://127.0.0.1:5065/api/ws-operator), served by
// ThrallServer at GET /api/ws-operator. It upgrades when a Bearer token comes with the request,
// sends {"setupComplete":{}} and a short greeting, and then answers each caller turn (audio up to
// audioStreamEnd, or a text turn) with a model audio turn of 24 kHz PCM as long as what it heard
// (0.2 to 3 s), ending with turnComplete. A text turn that names one of the app's tools
// ("navigate_to_role Watcher") gets that toolCall instead, the next word as its argument. Every
// message received is kept per call; Call.toolCall() makes the model call a tool, as a model would.
package com.obrotix.thrallvision.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Headers
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sin

class OperatorVoiceStandIn(private val server: ThrallServer) {
    companion object {
        /** The tools the app's Operator declares, with the argument each takes (if any). */
        val TOOLS = mapOf("navigate_to_role" to "role_name", "launch_app" to "app_name", "summon_agent" to "agent_name",
            "TriggerPaymentHold" to "amount", "start_pov_stream" to null, "stop_pov_stream" to null,
            "accept_pending_mission" to null, "decline_pending_mission" to null, "share_stream" to null, "end_call" to null)

        /** [ms] of a 440 Hz tone as PCM s16le mono at 24 kHz. */
        fun tone(ms: Int): ByteArray = ByteArray(ms * 48).also { out ->
            for (i in 0 until ms * 24) {
                val v = (3000 * sin(2 * Math.PI * 440 * i / 24000.0)).toInt()
                out[2 * i] = v.toByte(); out[2 * i + 1] = (v shr 8).toByte()
            }
        }
    }

    /** One voice call: its request headers and everything the app sent on it. */
    inner class Call(val headers: Headers) : WebSocketListener() {
        @Volatile var socket: WebSocket? = null
        @Volatile var closed = false
        val received = CopyOnWriteArrayList<JsonObject>()
        @Volatile var heardAudioBytes = 0L
        private var turnBytes = 0

        val texts: List<String> get() = received.mapNotNull { m ->
            m.getAsJsonObject("clientContent")?.getAsJsonArray("turns")?.joinToString(" ") { t ->
                t.asJsonObject.getAsJsonArray("parts").joinToString(" ") { it.asJsonObject.get("text")?.asString.orEmpty() }
            }
        }
        /** The "output" objects ({success, status}) of the toolResponses, by call id. */
        val toolResponses: Map<String, JsonObject> get() = received.mapNotNull { it.getAsJsonObject("toolResponse") }
            .flatMap { it.getAsJsonArray("functionResponses") }.map { it.asJsonObject }
            .associate { it.get("id").asString to it.getAsJsonObject("response").getAsJsonObject("output") }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            webSocket.send("""{"setupComplete":{}}""")
            speak(greetingMs)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JsonParser.parseString(text).asJsonObject
            received.add(message)
            message.getAsJsonObject("realtimeInput")?.let { input ->
                input.getAsJsonObject("audio")?.let { audio ->
                    val n = Base64.getDecoder().decode(audio.get("data").asString).size
                    synchronized(this) { turnBytes += n }
                    heardAudioBytes += n
                }
                if (input.get("audioStreamEnd")?.asBoolean == true) {
                    // 16 kHz s16 mono in: 32 bytes per millisecond heard.
                    speak(synchronized(this) { turnBytes.also { turnBytes = 0 } } / 32)
                }
            }
            if (message.has("clientContent")) {
                val said = texts.last()
                val tool = TOOLS.keys.firstOrNull { said.contains(it) }
                if (tool == null) speak(said.length * 40)
                else {
                    val arg = said.substringAfter(tool).trim(' ', ':').substringBefore(' ')
                    toolCall(tool, TOOLS[tool]?.takeIf { arg.isNotEmpty() }?.let { mapOf(it to arg) } ?: emptyMap())
                }
            }
        }

        /** A model audio turn of about [ms] (0.2 to 3 s) in 100 ms parts, then turnComplete. */
        fun speak(ms: Int) {
            if (ms <= 0) return
            tone(ms.coerceIn(200, 3000)).toList().chunked(4800).forEach { part ->
                val data = Base64.getEncoder().encodeToString(part.toByteArray())
                socket?.send("""{"serverContent":{"modelTurn":{"parts":[{"inlineData":{"mimeType":"audio/pcm;rate=24000","data":"$data"}}]}}}""")
            }
            socket?.send("""{"serverContent":{"turnComplete":true}}""")
        }

        /** The model calls [name] with [args]; returns the call id that its toolResponse carries. */
        fun toolCall(name: String, args: Map<String, Any?> = emptyMap()): String {
            val id = "call-" + UUID.randomUUID().toString().take(8)
            socket?.send(gson.toJson(mapOf("toolCall" to mapOf("functionCalls" to listOf(mapOf("name" to name, "id" to id, "args" to args))))))
            return id
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { closed = true }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { closed = true }
    }

    /** Length of the greeting turn sent after setupComplete; 0 sends none. */
    @Volatile var greetingMs = 600
    val calls = CopyOnWriteArrayList<Call>()
    val lastCall: Call? get() = calls.lastOrNull()

    internal fun install() = server.get("/api/ws-operator") { req ->
        if (req.bearer.isNullOrBlank()) err(401, "Unauthorized")
        else MockResponse().withWebSocketUpgrade(Call(req.raw.headers).also(calls::add))
    }
}
