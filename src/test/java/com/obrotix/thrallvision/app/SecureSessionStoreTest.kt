/*
 * Checks under Robolectric, with AndroidKeyStoreStandIn installed before each test, how
 * SecureSessionStore keeps the session. The token pair goes into its own preferences file with
 * neither token readable there, and a freshly built store reads it back. Blank or already-expired
 * pairs are refused. clearSession forgets the tokens, the party id and the wallet retry file.
 */
package com.obrotix.thrallvision.app

import android.content.Context
import com.obrotix.thrallvision.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecureSessionStoreTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private fun prefs(name: String) = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    private val access = "access-token-7f3a9c"
    private val refresh = "refresh-token-51bd02"
    /**
     * A getter, so each use reads the clock again and gives an expiry one hour from that moment.
     */
    private val hourAhead get() = System.currentTimeMillis() + 3_600_000

    @Before fun installKeyStore() = AndroidKeyStoreStandIn.install()

    @Test fun savedPairIsEncryptedAndSurvivesReconstruction() {
        val expiry = hourAhead
        // The spaces around the access token are trimmed on save, as the equality check below
        // shows.
        assertTrue(SecureSessionStore(context).saveTokenPair(" $access ", refresh, expiry))
        val store = SecureSessionStore(context)
        assertEquals(access, store.getAuthToken())
        assertEquals(refresh, store.getRefreshToken())
        assertEquals(expiry, store.getAccessTokenExpiresAt())
        // The legacy auth_token key must be absent, and neither token may appear anywhere in the
        // secure file's raw values.
        assertFalse(prefs("ThrallPrefs").contains("auth_token"))
        val onDisk = prefs("ThrallSecureSession").all.toString()
        assertFalse(onDisk.contains(access) || onDisk.contains(refresh))
        // Within 30 s of expiry the access token counts as absent.
        assertNull(store.getAuthToken(expiry - 20_000))
    }

    @Test fun refusesBlankOrExpiredPairs() {
        val store = SecureSessionStore(context)
        assertFalse(store.saveTokenPair(" ", refresh, hourAhead))
        // An expiry one millisecond in the past is refused; nothing was stored, so the expiry
        // reads 0.
        assertFalse(store.saveTokenPair(access, refresh, System.currentTimeMillis() - 1))
        assertNull(store.getRefreshToken())
        assertEquals(0L, store.getAccessTokenExpiresAt())
    }

    @Test fun clearSessionForgetsTokensPartyAndWalletRetries() {
        val store = SecureSessionStore(context)
        store.saveTokenPair(access, refresh, hourAhead)
        // Seeds a party id and a wallet retry entry in other files, so the clear below must reach
        // beyond the session keys.
        prefs("ThrallPrefs").edit().putLong("party_id", 9L).commit()
        prefs("wallet-choice-retry-v1").edit().putString("k", "v").commit()
        assertTrue(store.hasAuthenticatedSession())
        assertTrue(store.canAttemptSessionRestoration())

        store.clearSession()
        assertNull(store.getAuthToken()); assertNull(store.getRefreshToken())
        assertNull(store.getAuthenticatedPartyId())
        assertFalse(store.canAttemptSessionRestoration())
        // The whole wallet-choice-retry-v1 file is emptied, not just one key.
        assertTrue(prefs("wallet-choice-retry-v1").all.isEmpty())
    }

}
