// Stand-in for the sign-in part of ThrallVision's app server (not the real one): accounts and
// sessions in memory, JWT-shaped access tokens ("eyJ..", three dot parts, HMAC-signed with a
// per-run key, carrying partyId and exp) and opaque refresh tokens. Serves POST /api/auth/login,
// /refresh, /logout and GET /api/auth/me the way NativeAuthContract builds them (the app must send
// X-ThrallVISION-Native: 1). Seeded with the account demo / thrall-demo (party 1001).
package com.obrotix.thrallvision.stubs

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class AuthStandIn(private val server: ThrallServer) {
    data class Account(val username: String, val password: String, val partyId: Long, val name: String)
    /** One sign-in; logout revokes it with all its tokens. */
    private class Grant(val partyId: Long, val name: String) { @Volatile var revoked = false }
    private class Access(val grant: Grant, val expiresAt: Long)

    private val random = SecureRandom()
    private val key = ByteArray(32).also(random::nextBytes)
    private val access = ConcurrentHashMap<String, Access>()
    private val refresh = ConcurrentHashMap<String, Grant>()
    /** Accounts by lower-case username. */
    val accounts = ConcurrentHashMap<String, Account>()
    /** Lifetime of new access tokens; tests may shorten it. */
    @Volatile var accessTokenLifetimeMs = 3_600_000L

    init { addAccount("demo", "thrall-demo", 1001, "Demo See'er") }

    fun addAccount(username: String, password: String, partyId: Long, name: String): Account =
        Account(username, password, partyId, name).also { accounts[username.lowercase()] = it }

    fun nameOf(partyId: Long): String? = accounts.values.firstOrNull { it.partyId == partyId }?.name

    /** Party of a valid (known, unexpired, not revoked) access token, else null. */
    fun partyIdOfToken(token: String?): Long? = token?.let { access[it] }
        ?.takeIf { !it.grant.revoked && it.expiresAt > System.currentTimeMillis() }?.grant?.partyId

    /** Party of the request's bearer token (or access_token query, as hub clients may send it), else null. */
    fun partyIdOf(req: Req): Long? = partyIdOfToken(req.bearer) ?: partyIdOfToken(req.query("access_token"))

    /** Signs [username] in without HTTP, e.g. for a test's own hub client; the login response's fields. */
    fun signIn(username: String): Map<String, Any> =
        issue(accounts[username.lowercase()]!!.let { Grant(it.partyId, it.name) })

    fun accessTokenFor(username: String): String = signIn(username)["accessToken"] as String

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun issue(g: Grant): Map<String, Any> {
        val exp = System.currentTimeMillis() + accessTokenLifetimeMs
        val head = b64(gson.toJson(mapOf("alg" to "HS256", "typ" to "JWT")).toByteArray())
        val body = b64(gson.toJson(mapOf("sub" to "${g.partyId}", "partyId" to g.partyId, "name" to g.name,
            "exp" to exp / 1000, "jti" to UUID.randomUUID().toString())).toByteArray())
        val sig = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal("$head.$body".toByteArray())
        val token = "$head.$body.${b64(sig)}"
        val refreshToken = b64(ByteArray(32).also(random::nextBytes))
        access[token] = Access(g, exp)
        refresh[refreshToken] = g
        return mapOf("accessToken" to token, "refreshToken" to refreshToken,
            "accessTokenExpiresAtEpochMilliseconds" to exp, "partyId" to g.partyId, "name" to g.name)
    }

    private fun native(handler: Handler): Handler = { req ->
        if (req.header("X-ThrallVISION-Native") != "1") err(400, "X-ThrallVISION-Native: 1 required.") else handler(req)
    }

    internal fun install() {
        server.post("/api/auth/login", native { req ->
            val account = (req.string("username") ?: req.string("email"))?.let { accounts[it.trim().lowercase()] }
            if (account == null || account.password != req.string("password")) err(401, "Invalid username or password.")
            else json(issue(Grant(account.partyId, account.name)))
        })
        server.post("/api/auth/refresh", native { req ->
            val grant = req.string("refreshToken")?.let { refresh.remove(it) }?.takeUnless { it.revoked }
            if (grant == null) err(401, "Invalid or expired refresh token.") else json(issue(grant))
        })
        server.post("/api/auth/logout", native { req ->
            val grant = req.bearer?.let { access[it]?.grant } ?: req.string("refreshToken")?.let { refresh[it] }
            if (grant == null) err(401, "Unknown session.") else { grant.revoked = true; json(mapOf("ok" to true)) }
        })
        server.get("/api/auth/me", native { req ->
            val pid = req.partyId ?: return@native err(401, "Unauthorized")
            json(mapOf("partyId" to pid, "name" to (nameOf(pid) ?: "Party $pid")))
        })
    }
}
