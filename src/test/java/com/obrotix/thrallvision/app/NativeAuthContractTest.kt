/*
 * Pins down the auth contract object C: the URL, method, headers and body it builds for each
 * operation, when logout goes to the legacy base, which tokens count as access tokens, and how
 * HTTP statuses become user-facing text. Requests are only built, never sent, and bodies are read
 * back through an okio Buffer. C.baseUrl is mutable state shared across tests, so the @Before step
 * puts it back to C.BASE before each test; the logout test changes it part way through and relies
 * on that reset for every test after it.
 */
package com.obrotix.thrallvision.app

import com.obrotix.thrallvision.app.NativeAuthContract as C
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test

class NativeAuthContractTest {
    /**
     * Twenty characters long, inside the 16 to 200 range that the length test treats as valid.
     */
    private val client = "client-instance-0001"
    /**
     * Three non-empty dot-separated segments: the shape that isMissionAccessToken accepts, so it
     * also serves as a bearer token and as a JWT-style token for logout.
     */
    private val jwt = "eyJhbGciOi.eyJzdWIiOjF9.c2ln"
    /**
     * Writes the body into a fresh Buffer and reads it back as UTF-8; the !! fails the test with a
     * NullPointerException when the request has no body.
     */
    private fun Request.bodyText() = Buffer().also { body!!.writeTo(it) }.readUtf8()

    @Before fun defaultBase() { C.baseUrl = C.BASE }

    @Test fun loginPostsEmptyJsonWithNativeHeadersAndNoBearer() {
        // With no body and no token, login gets a default body of {} and no Authorization header.
        val r = C.request("login", client)
        assertEquals("https://thrallvision.com/api/auth/login", r.url.toString())
        assertEquals("POST", r.method)
        assertEquals("1", r.header("X-ThrallVISION-Native"))
        assertEquals(client, r.header("X-ThrallVISION-Client-Instance"))
        assertNull(r.header("Authorization"))
        assertEquals("{}", r.bodyText())
        assertEquals("application/json; charset=utf-8", r.body!!.contentType().toString())
        // A body supplied by the caller passes through unchanged, checked here for refresh with a
        // token.
        val given = """{"u":"a"}""".toRequestBody("application/json".toMediaType())
        assertEquals("""{"u":"a"}""", C.request("refresh", client, given, jwt).bodyText())
    }

    @Test fun meIsGetWithBearerAndIgnoresBody() {
        // me is forced to GET, so the supplied body is dropped rather than sent.
        val r = C.request("me", client, "{}".toRequestBody(), jwt)
        assertEquals("GET", r.method)
        assertNull(r.body)
        assertEquals("https://thrallvision.com/api/auth/me", r.url.toString())
        assertEquals("Bearer $jwt", r.header("Authorization"))
    }

    @Test fun onlyLogoutWithNonJwtTokenUsesLegacyBase() {
        // Legacy base: logout with a token that is present but not JWT-shaped. A JWT, a missing
        // token, or refresh with an opaque token all stay on the configured base.
        assertEquals("https://thrallvision.com/register/api/mobile/auth/logout",
            C.request("logout", client, token = "opaque-basic-token").url.toString())
        assertEquals("${C.BASE}/logout", C.request("logout", client, token = jwt).url.toString())
        assertEquals("${C.BASE}/logout", C.request("logout", client).url.toString())
        assertEquals("${C.BASE}/refresh", C.request("refresh", client, token = "opaque").url.toString())
        C.baseUrl = "http://127.0.0.1:9/api/auth" // a configured server replaces BASE, never the legacy base
        // The configured base now stands in for BASE, yet an opaque logout still goes to the fixed
        // legacy address.
        assertEquals("http://127.0.0.1:9/api/auth/logout", C.request("logout", client, token = jwt).url.toString())
        assertEquals("https://thrallvision.com/register/api/mobile/auth/logout",
            C.request("logout", client, token = "opaque").url.toString())
    }

    @Test fun rejectsUnknownOperationAndBadClientLength() {
        // Exactly 16 and exactly 200 characters are the accepted bounds, so neither call may
        // throw.
        C.request("me", "x".repeat(16)); C.request("me", "x".repeat(200))
        // register is not an operation C knows; 15 and 201 sit one step outside each bound.
        for ((op, cl) in listOf("register" to client, "me" to "x".repeat(15), "me" to "x".repeat(201))) {
            assertThrows(IllegalArgumentException::class.java) { C.request(op, cl) }
        }
    }

    @Test fun jwtShapeAndTokenRules() {
        assertTrue(C.isMissionAccessToken(jwt))
        // In order: empty third segment, two segments, four segments, blank middle segment, wrong
        // leading segment, empty string.
        for (bad in listOf("eyJa.b.", "eyJa.b", "eyJa.b.c.d", "eyJa. .c", "abc.d.e", ""))
            assertFalse(bad, C.isMissionAccessToken(bad))
        // Refresh before logout is needed here only when there is no access token and the refresh
        // token is non-blank; a blank refresh token gives false.
        assertTrue(C.requiresRefreshForLogout(null, "r"))
        assertFalse(C.requiresRefreshForLogout("a", "r"))
        assertFalse(C.requiresRefreshForLogout(null, " "))
        // Accepted only when the first two values match and the new token is JWT-shaped; a value
        // that differs, or an opaque replacement, is refused.
        assertTrue(C.canApplyRefresh("old", "old", jwt))
        assertFalse(C.canApplyRefresh("newer", "old", jwt))
        assertFalse(C.canApplyRefresh("old", "old", "opaque"))
    }

    @Test fun statusMessagesAndCatalogueGuard() {
        // Fixed texts for 401, 403, 429 and 503; 500 gets the generic sign-in failure text.
        assertEquals(listOf("Login failed. Invalid credentials.", "This account is unavailable or access is not permitted.",
            "Too many attempts. Please try again later.", "Sign-in service unavailable. Please try again later.",
            "Sign-in could not be completed. Please try again later."), listOf(401, 403, 429, 503, 500).map(C::failureMessage))
        assertEquals("Sign-in connection error. Please check your connection and try again.", C.connectionMessage())

        // Both ends of the 2xx range pass without throwing.
        C.requireCatalogueSuccess(200); C.requireCatalogueSuccess(299)
        val generic = "Mission connection error. Please try again later."
        // Each failure throws MissionCatalogueException carrying its status; 300 and 199, just
        // outside 2xx, fall to the generic message.
        for ((status, message) in mapOf(401 to "Mission session expired. Please sign in again.",
            403 to "This account is not authorized for Mission access.",
            503 to "Mission service unavailable. Please try again later.", 300 to generic, 199 to generic)) {
            val e = assertThrows(MissionCatalogueException::class.java) { C.requireCatalogueSuccess(status) }
            assertEquals(status, e.status)
            assertEquals(message, C.catalogueFailureMessage(e))
        }
        // An exception of another type gets the generic text even when its message reads like a
        // status.
        assertEquals(generic, C.catalogueFailureMessage(IllegalStateException("401")))
    }
}
