// Stand-in replacement for ThrallVision's app server (not the real one). An in-process HTTP server
// (OkHttp MockWebServer with a routing Dispatcher) on 127.0.0.1 that keeps all state in memory:
// a route table (get/post with {param} segments), admin calls under POST /admin/...,
// a bounded log of received requests, the sign-in stand-in (AuthStandIn.kt), the SignalR hubs
// /telemetryhub and /livelinkhub (SignalRHub.kt), Joan's text-to-speech (JoanTtsStandIn.kt), the
// ThrallBATON macros (ThrallBatonStandIn.kt) and the Operator's voice model (OperatorVoiceStandIn.kt).
// Run by hand: main(args) with the port as first argument (default 5080).
package com.obrotix.thrallvision.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Headers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

typealias Handler = (Req) -> MockResponse

val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

/** A JSON response; [value] is serialized with Gson (maps, lists, data classes, JsonElements). */
fun json(value: Any?, code: Int = 200): MockResponse = MockResponse().setResponseCode(code)
    .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(value))

/** A JSON error response {"error": message}. */
fun err(code: Int, message: String): MockResponse = json(mapOf("error" to message), code)

/** Thrown from a handler to answer with [code] and {"error": message}. */
class HttpError(val code: Int, message: String) : RuntimeException(message)

/** One received request as kept in [ThrallServer.requests]; [path] includes the query. */
data class Received(val method: String, val path: String, val headers: Headers, val body: String)

/** A request as a route handler sees it. */
class Req(val raw: RecordedRequest, val server: ThrallServer, val params: Map<String, String>, val bodyBytes: ByteArray) {
    val method: String get() = raw.method.orEmpty()
    val path: String get() = raw.path.orEmpty().substringBefore('?')
    val body: String by lazy { String(bodyBytes, Charsets.UTF_8) }
    /** The body as a JSON object; empty when the body is not a JSON object. */
    val json: JsonObject by lazy { runCatching { JsonParser.parseString(body).asJsonObject }.getOrElse { JsonObject() } }
    fun query(name: String): String? = raw.requestUrl?.queryParameter(name)
    fun header(name: String): String? = raw.getHeader(name)
    fun param(name: String): String = params[name] ?: throw HttpError(400, "Missing path parameter $name")
    /** A top-level body field as text, or null when absent or JSON null. */
    fun string(name: String): String? = json.get(name)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
    val bearer: String? get() = header("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
    /** The party of a valid bearer (or access_token query) token, else null. */
    val partyId: Long? by lazy { server.auth.partyIdOf(this) }
    fun requireParty(): Long = partyId ?: throw HttpError(401, "Unauthorized")
}

class ThrallServer(private val requestedPort: Int = 0) : AutoCloseable {
    private class Route(val method: String, val parts: List<String>, val handler: Handler)

    private val mws = MockWebServer()
    private val routes = CopyOnWriteArrayList<Route>()
    private val log = ArrayDeque<Received>()
    private var pinger: ScheduledExecutorService? = null
    var maxRecorded = 500
    /** Interval of the hubs' keep-alive pings (the SignalR client times out after 30 s of silence). */
    var pingIntervalMs = 10_000L
    val port: Int get() = mws.port
    /** e.g. http://127.0.0.1:5080, no trailing slash. */
    val baseUrl: String get() = "http://127.0.0.1:$port"
    val requests: List<Received> get() = synchronized(log) { log.toList() }
    fun requests(path: String): List<Received> = requests.filter { it.path.substringBefore('?') == path }

    val hubs = ConcurrentHashMap<String, Hub>()
    fun hub(path: String): Hub = hubs.getOrPut(path) { Hub(this, path) }
    val auth = AuthStandIn(this)
    val baton = ThrallBatonStandIn(this)
    val voice = OperatorVoiceStandIn(this)
    val telemetryHub = hub("/telemetryhub")
    val liveLinkHub = hub("/livelinkhub")
    /** Roles that parties registered on the telemetry hub (RegisterParty). */
    val partyRoles = ConcurrentHashMap<Long, String>()
    /** Live ThrallCast sessions, frames, locations and the far side's admin calls (SessionsStandIn.kt). */
    val sessions = SessionsStandIn(this)
    /** The Watch'er side: See'ers, sessions, mission sources, voice offers, LiveLinks, talks and SIP (WatcherStandIn.kt). */
    val watcher = WatcherStandIn(this)
    /** Missions, evidence, payout preferences, media, live captures and perception (MissionsStandIn.kt). */
    val missions = MissionsStandIn(this)

    init {
        auth.install()
        installJoanTts()
        baton.install()
        voice.install()
        sessions.install()
        telemetryHub.on("RegisterParty") { call -> partyRoles[call.partyId] = call.string(0) ?: "None"; Unit }
        telemetryHub.on("SetRole") { call -> partyRoles[call.partyId] = call.string(0) ?: "None"; true }
        watcher.install()
        missions.install()
    }

    /** Registers a route; later registrations win, so a test may override one. "{name}" segments capture. */
    fun route(method: String, pattern: String, handler: Handler) =
        routes.add(0, Route(method.uppercase(), pattern.split('/').filter { it.isNotEmpty() }, handler))
    fun get(pattern: String, handler: Handler) = route("GET", pattern, handler)
    fun post(pattern: String, handler: Handler) = route("POST", pattern, handler)
    /** An admin call: POST /admin/[name], for what a person on the far side would do. */
    fun admin(name: String, handler: Handler) = post("/admin/$name", handler)

    private fun match(r: Route, segs: List<String>): Map<String, String>? {
        if (r.parts.size != segs.size) return null
        val params = HashMap<String, String>()
        for ((p, s) in r.parts.zip(segs)) {
            if (p.startsWith("{") && p.endsWith("}")) params[p.substring(1, p.length - 1)] = s
            else if (!p.equals(s, ignoreCase = true)) return null
        }
        return params
    }

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            mws.takeRequest(0, TimeUnit.MILLISECONDS) // keep MockWebServer's own unbounded queue drained
            val bytes = request.body.readByteArray()
            val method = request.method.orEmpty()
            synchronized(log) {
                log.addLast(Received(method, request.path.orEmpty(), request.headers, String(bytes.copyOf(minOf(bytes.size, 65536)))))
                while (log.size > maxRecorded) log.removeFirst()
            }
            val segs = request.requestUrl?.pathSegments?.filter { it.isNotEmpty() }.orEmpty()
            for (r in routes) {
                if (r.method != method) continue
                val params = match(r, segs) ?: continue
                return try { r.handler(Req(request, this@ThrallServer, params, bytes)) }
                catch (e: HttpError) { err(e.code, e.message ?: "error") }
                catch (e: Exception) { err(500, e.toString()) }
            }
            return err(404, "No route for $method ${request.path}")
        }
    }

    fun start(): ThrallServer {
        mws.dispatcher = dispatcher
        mws.start(InetAddress.getByName("127.0.0.1"), requestedPort)
        pinger = Executors.newSingleThreadScheduledExecutor { Thread(it, "thrall-hub-ping").apply { isDaemon = true } }
            .apply { scheduleAtFixedRate({ hubs.values.forEach(Hub::ping) }, pingIntervalMs, pingIntervalMs, TimeUnit.MILLISECONDS) }
        return this
    }

    fun stop() {
        pinger?.shutdownNow()
        hubs.values.forEach { it.closeAll() }
        mws.shutdown()
    }

    override fun close() = stop()

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val server = ThrallServer(args.firstOrNull()?.toInt() ?: 5080).start()
            Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
            println("ThrallVision stand-in server at ${server.baseUrl} (auth ${server.baseUrl}/api/auth, " +
                "hubs /telemetryhub /livelinkhub, TTS /api/voices/synthesize, Operator voice ws /api/ws-operator, " +
                "ThrallBATON macros; demo / thrall-demo)")
            Thread.currentThread().join()
        }
    }
}
