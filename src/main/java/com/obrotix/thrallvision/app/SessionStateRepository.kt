/*
 * Keeps login state across two SessionPreferences stores: tokens go to the secure store, while
 * expiry, party id and flags sit in the ordinary one. Every store call is wrapped in runCatching,
 * so a failing store reads as absent or false rather than throwing. saveTokenPair writes both
 * stores and rolls back on failure.
 */
package com.obrotix.thrallvision.app

class SessionStateRepository(
    private val ordinary: SessionPreferences,
    private val secure: SessionPreferences?
) {
    fun getAuthToken(nowEpochMillis: Long = System.currentTimeMillis()): String? {
        val expiresAt = runCatching { ordinary.getLong(ACCESS_TOKEN_EXPIRES_AT_KEY, 0L) }.getOrDefault(0L)
        // A missing expiry reads as 0 and yields null, and the 30-second skew expires tokens
        // early: expiry at now plus 20 seconds returns null.
        if (expiresAt <= nowEpochMillis + TOKEN_EXPIRY_SKEW_MILLIS) return null
        return runCatching { secure?.getString(AUTH_TOKEN_KEY)?.trim()?.takeIf { it.isNotEmpty() } }
            .getOrNull()
    }

    fun getRefreshToken(): String? =
        runCatching { secure?.getString(REFRESH_TOKEN_KEY)?.trim()?.takeIf { it.isNotEmpty() } }
            .getOrNull()

    fun getAccessTokenExpiresAt(): Long =
        runCatching { ordinary.getLong(ACCESS_TOKEN_EXPIRES_AT_KEY, 0L) }.getOrDefault(0L)

    fun getAuthenticatedPartyId(): Long? {
        val partyId = runCatching { ordinary.getLong(PARTY_ID_KEY, 0L) }.getOrDefault(0L)
        // A stored party id counts only while a valid access token exists; 0 or a missing key
        // gives null.
        return if (partyId > 0L && getAuthToken() != null) partyId else null
    }

    fun hasAuthenticatedSession(): Boolean = getAuthenticatedPartyId() != null

    fun saveTokenPair(
        accessToken: String,
        refreshToken: String,
        accessTokenExpiresAt: Long
    ): Boolean {
        val normalizedAccess = accessToken.trim()
        val normalizedRefresh = refreshToken.trim()
        if (normalizedAccess.isEmpty() || normalizedRefresh.isEmpty()) return false
        if (accessTokenExpiresAt <= System.currentTimeMillis()) return false
        // Without a secure store nothing is written, so tokens never land in ordinary storage.
        val secure = secure ?: return false
        val persisted = runCatching {
            // The && chain stops at the first failed put.
            secure.putString(AUTH_TOKEN_KEY, normalizedAccess) &&
                secure.putString(REFRESH_TOKEN_KEY, normalizedRefresh) &&
                ordinary.putLong(ACCESS_TOKEN_EXPIRES_AT_KEY, accessTokenExpiresAt)
        }.getOrDefault(false)
        if (persisted) {
            runCatching { ordinary.remove(AUTH_TOKEN_KEY) }
        } else {
            // Rollback removes any half-written pair together with its expiry.
            runCatching { secure.remove(AUTH_TOKEN_KEY, REFRESH_TOKEN_KEY) }
            runCatching { ordinary.remove(ACCESS_TOKEN_EXPIRES_AT_KEY) }
        }
        return persisted
    }

    fun migrateLegacyToken() {
        // Acts only when ordinary storage holds a non-blank token; otherwise nothing is removed.
        runCatching { ordinary.getString(AUTH_TOKEN_KEY)?.trim()?.takeIf { it.isNotEmpty() } }
            .getOrNull() ?: return
        runCatching {
            // A token left in ordinary storage is discarded; the user has to sign in again.
            ordinary.remove(AUTH_TOKEN_KEY, ACCESS_TOKEN_EXPIRES_AT_KEY)
            secure?.remove(AUTH_TOKEN_KEY, REFRESH_TOKEN_KEY)
            ordinary.remove(IS_LOGGED_IN_KEY)
        }
    }

    fun clearSession() {
        // Each store is cleared in its own runCatching, so a secure-store failure still lets the
        // ordinary keys be removed.
        runCatching { secure?.remove(AUTH_TOKEN_KEY, REFRESH_TOKEN_KEY) }
        runCatching {
            ordinary.remove(
                AUTH_TOKEN_KEY, IS_LOGGED_IN_KEY, PARTY_ID_KEY,
                AUTH_NAME_KEY, AUTH_DID_KEY, SELECTED_ROLE_KEY, ACCESS_TOKEN_EXPIRES_AT_KEY
            )
        }
    }

    companion object {
        const val AUTH_TOKEN_KEY = "auth_token"
        const val REFRESH_TOKEN_KEY = "refresh_token"
        const val ACCESS_TOKEN_EXPIRES_AT_KEY = "access_token_expires_at"
        const val IS_LOGGED_IN_KEY = "is_logged_in"
        const val PARTY_ID_KEY = "party_id"
        const val AUTH_NAME_KEY = "auth_name"
        const val AUTH_DID_KEY = "auth_did"
        const val SELECTED_ROLE_KEY = "selected_role"
        const val TOKEN_EXPIRY_SKEW_MILLIS = 30_000L
    }
}
