/*
 * Parses a token-refresh JSON response into ParsedAuthResponse and works out when the next refresh
 * is due. parseRefreshResponse returns null unless both tokens and a positive expiry are present.
 * The delay and expiring-soon checks both keep a one-minute buffer ahead of expiry.
 */
package com.obrotix.thrallvision.app

import kotlin.math.max
import org.json.JSONObject

object AuthTokenParser {
    const val DEFAULT_REFRESH_BUFFER_MILLIS = 60_000L

    fun parseRefreshResponse(json: JSONObject): ParsedAuthResponse? {
        // optString gives an empty string for a missing key, so "token" is only a fallback when
        // "accessToken" is absent or empty; whitespace is trimmed before the emptiness check.
        val accessToken = json.optString("accessToken").ifEmpty { json.optString("token") }.trim()
        val refreshToken = json.optString("refreshToken").trim()
        if (accessToken.isEmpty() || refreshToken.isEmpty()) {
            return null
        }

        // An absolute expiry field takes precedence over the relative "expiresIn" seconds; for
        // example, expiresIn 3600 gives now plus 3,600,000 ms.
        val expiresAtEpochMilliseconds = when {
            json.has("accessTokenExpiresAtEpochMilliseconds") -> {
                json.optLong("accessTokenExpiresAtEpochMilliseconds", 0L)
            }
            else -> {
                val expiresInSeconds = json.optLong("expiresIn", 0L)
                if (expiresInSeconds > 0) {
                    System.currentTimeMillis() + (expiresInSeconds * 1_000L)
                } else {
                    0L
                }
            }
        }
        if (expiresAtEpochMilliseconds <= 0L) {
            return null
        }

        val partyId = if (json.has("partyId")) {
            // A partyId of zero or below becomes null rather than being kept.
            json.optLong("partyId", 0L).takeIf { it > 0L }
        } else {
            null
        }

        return ParsedAuthResponse(
            accessToken = accessToken,
            refreshToken = refreshToken,
            accessTokenExpiresAtEpochMilliseconds = expiresAtEpochMilliseconds,
            partyId = partyId
        )
    }

    fun computeNextRefreshDelay(
        expiresAtEpochMilliseconds: Long,
        nowEpochMilliseconds: Long = System.currentTimeMillis()
    ): Long {
        // For example, an expiry 300,000 ms away gives a 240,000 ms delay; inside the buffer or
        // past expiry the result is clamped to 0.
        return max(
            expiresAtEpochMilliseconds - nowEpochMilliseconds - DEFAULT_REFRESH_BUFFER_MILLIS,
            0L
        )
    }

    fun isTokenExpiringSoon(
        expiresAtEpochMilliseconds: Long,
        nowEpochMilliseconds: Long = System.currentTimeMillis()
    ): Boolean {
        // True once now is within 60 s of expiry, and also after expiry has passed.
        return expiresAtEpochMilliseconds <= nowEpochMilliseconds + DEFAULT_REFRESH_BUFFER_MILLIS
    }
}
