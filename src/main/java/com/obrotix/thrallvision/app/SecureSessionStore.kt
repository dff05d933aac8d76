/*
 * Keeps session state in a plain SharedPreferences file and, when it can be created, an encrypted
 * one keyed by an AES-256-GCM master key. Token calls go through a SessionStateRepository that
 * holds both stores, while the instance identifier and the restoration check read the plain file
 * directly. Construction builds both stores and then runs token migration, before any getter is
 * used.
 */
package com.obrotix.thrallvision.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import java.util.UUID

class SecureSessionStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The plain store must be assigned first, because the repository takes it as its first store.
     */
    private val ordinaryPreferences: AndroidSessionPreferences
    private val repository: SessionStateRepository

    init {
        ordinaryPreferences = AndroidSessionPreferences(
            appContext.getSharedPreferences(LEGACY_PREFERENCES_NAME, Context.MODE_PRIVATE)
        )

        // This is null when encrypted storage fails to start, and the repository then gets null as
        // its second store.
        val encryptedPreferences = createEncryptedPreferences()
        repository = SessionStateRepository(
            ordinaryPreferences,
            encryptedPreferences?.let(::AndroidSessionPreferences)
        )
        repository.migrateLegacyToken()
    }

    /**
     * The time defaults to wall-clock epoch milliseconds, and callers may pass another value.
     */
    fun getAuthToken(nowEpochMillis: Long = System.currentTimeMillis()): String? {
        return repository.getAuthToken(nowEpochMillis)
    }

    fun getRefreshToken(): String? {
        return repository.getRefreshToken()
    }

    fun getAccessTokenExpiresAt(): Long {
        return repository.getAccessTokenExpiresAt()
    }

    fun getAuthenticatedPartyId(): Long? {
        return repository.getAuthenticatedPartyId()
    }

    fun hasAuthenticatedSession(): Boolean {
        return repository.hasAuthenticatedSession()
    }

    fun canAttemptSessionRestoration(): Boolean {
        val refreshToken = getRefreshToken()
        // The party id is read from the plain file, not the repository, and any exception while
        // reading it becomes 0.
        val partyId = runCatching { ordinaryPreferences.getLong("party_id", 0L) }.getOrDefault(0L)
        // Restoration needs both a non-empty refresh token and a positive party id, so a party id
        // of 0 returns false.
        return !refreshToken.isNullOrEmpty() && partyId > 0L
    }

    fun saveTokenPair(
        accessToken: String,
        refreshToken: String,
        accessTokenExpiresAt: Long
    ): Boolean {
        val saved = repository.saveTokenPair(accessToken, refreshToken, accessTokenExpiresAt)
        // A failed save is logged and still returned, so callers decide what to do next.
        if (!saved) {
            Log.e(TAG, "Unable to save encrypted session token")
        }
        return saved
    }

    fun getOrCreateClientInstanceId(): String {
        val existingValue = ordinaryPreferences.getString(CLIENT_INSTANCE_ID_KEY)
            ?.trim()
            ?.takeIf { it.length >= 16 }

        if (existingValue != null) {
            return existingValue
        }

        val generatedValue = UUID.randomUUID().toString()
        // check throws IllegalStateException when the write reports failure, so an unsaved
        // identifier is never returned.
        check(ordinaryPreferences.putString(CLIENT_INSTANCE_ID_KEY, generatedValue)) {
            "Unable to persist client instance identifier"
        }
        return generatedValue
    }

    fun clearSession() {
        // This clears a separate preferences file synchronously with commit before the repository
        // clears its session.
        appContext.getSharedPreferences(
            "wallet-choice-retry-v1",
            Context.MODE_PRIVATE
        ).edit().clear().commit()
        repository.clearSession()
    }

    private fun createEncryptedPreferences(): SharedPreferences? {
        return try {
            val masterKey = MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                appContext,
                SECURE_PREFERENCES_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            Log.e(TAG, "Unable to initialize encrypted session storage", e)
            // Any exception while building the key or the file is logged and turned into null
            // instead of failing construction.
            null
        }
    }

    private companion object {
        const val TAG = "SecureSessionStore"
        const val LEGACY_PREFERENCES_NAME = "ThrallPrefs"
        const val SECURE_PREFERENCES_NAME = "ThrallSecureSession"
        const val CLIENT_INSTANCE_ID_KEY = "client_instance_id"
    }
}
