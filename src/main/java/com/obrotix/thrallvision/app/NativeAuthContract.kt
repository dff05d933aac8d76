/*
 * Builds the OkHttp requests for the native sign-in endpoints and holds the small token-shape
 * checks and status-to-message mappings used around them. request checks its arguments, picks a
 * base URL, and adds the native and client-instance headers plus an optional bearer token. It then
 * chooses GET or POST by operation. The other helpers are pure checks on token strings and HTTP
 * status codes.
 */
package com.obrotix.thrallvision.app

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object NativeAuthContract {
    private const val LEGACY_BASIC_BASE = "https://thrallvision.com/register/api/mobile/auth"
    const val BASE = "https://thrallvision.com/api/auth"
    /** The sign-in base in use; a setting points it at another server. */
    var baseUrl = BASE

    fun request(
        operation: String,
        client: String,
        body: RequestBody? = null,
        token: String? = null
    ): Request {
        // Any other operation, or a client id outside 16 to 200 characters, throws
        // IllegalArgumentException.
        require(operation in setOf("login", "refresh", "logout", "me"))
        require(client.length in 16..200)
        // Only a logout carrying a token that is not JWT-shaped goes to the legacy base; a logout
        // with no token uses baseUrl.
        val basicLogout = operation == "logout" && token != null && !isMissionAccessToken(token)
        val base = if (basicLogout) LEGACY_BASIC_BASE else baseUrl
        val builder = Request.Builder()
            .url("$base/$operation")
            .header("X-ThrallVISION-Native", "1")
            .header("X-ThrallVISION-Client-Instance", client)
            .apply { if (token != null) header("Authorization", "Bearer $token") }
        // "me" is a GET with no body; the other operations POST the given body or an empty JSON
        // object.
        return if (operation == "me") builder.get().build()
        else builder.post(body ?: "{}".toRequestBody("application/json; charset=utf-8".toMediaType())).build()
    }

    /**
     * True for eyJ-prefixed strings with exactly three non-blank dot-separated parts; e.g.
     * eyJa.b.c passes, while eyJa.b and eyJa..c fail.
     */
    fun isMissionAccessToken(token: String): Boolean =
        token.startsWith("eyJ") && token.split('.').let { it.size == 3 && it.all(String::isNotBlank) }

    /**
     * True only when the access token is missing and a non-blank refresh token remains.
     */
    fun requiresRefreshForLogout(access: String?, refresh: String?): Boolean =
        access == null && !refresh.isNullOrBlank()

    /**
     * A refreshed access token is applied only if the current value still equals the expected one
     * and the new token is JWT-shaped.
     */
    fun canApplyRefresh(current: String?, expected: String, access: String): Boolean =
        current == expected && isMissionAccessToken(access)

    fun requireCatalogueSuccess(status: Int) {
        // Any status outside 2xx, e.g. 404 or 500, throws, and the exception keeps the status for
        // catalogueFailureMessage.
        if (status !in 200..299) throw MissionCatalogueException(status)
    }

    /**
     * Errors that are not MissionCatalogueException get the generic connection message, as do
     * statuses not listed.
     */
    fun catalogueFailureMessage(error: Exception): String = when ((error as? MissionCatalogueException)?.status) {
        401 -> "Mission session expired. Please sign in again."
        403 -> "This account is not authorized for Mission access."
        503 -> "Mission service unavailable. Please try again later."
        else -> "Mission connection error. Please try again later."
    }

    fun failureMessage(status: Int): String = when (status) {
        401 -> "Login failed. Invalid credentials."
        403 -> "This account is unavailable or access is not permitted."
        429 -> "Too many attempts. Please try again later."
        503 -> "Sign-in service unavailable. Please try again later."
        else -> "Sign-in could not be completed. Please try again later."
    }

    fun connectionMessage(): String =
        "Sign-in connection error. Please check your connection and try again."
}
