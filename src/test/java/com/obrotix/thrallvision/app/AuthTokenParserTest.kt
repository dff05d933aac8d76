/*
 * Tests AuthTokenParser on plain JSONObject input: which fields make a refresh response usable,
 * how the access-token expiry is derived, and when the next refresh is due.
 */
package com.obrotix.thrallvision.app

import com.obrotix.thrallvision.app.AuthTokenParser.computeNextRefreshDelay
import com.obrotix.thrallvision.app.AuthTokenParser.isTokenExpiringSoon
import com.obrotix.thrallvision.app.AuthTokenParser.parseRefreshResponse
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class AuthTokenParserTest {
    private fun parse(json: String) = parseRefreshResponse(JSONObject(json))

    @Test fun parsesAbsoluteExpiryWhichWinsOverExpiresIn() {
        // The absolute expiry of 5000 is kept as is and expiresIn 3600 is ignored; both tokens
        // come back trimmed of spaces.
        assertEquals(ParsedAuthResponse("acc", "ref", 5_000L, 42L),
            parse("""{"accessToken":" acc ","refreshToken":"ref ","accessTokenExpiresAtEpochMilliseconds":5000,"expiresIn":3600,"partyId":42}"""))
    }

    @Test fun acceptsTokenAliasAndRelativeExpiryAndDropsNonPositiveParty() {
        val before = System.currentTimeMillis()
        val p = parse("""{"token":"tok","refreshToken":"ref","expiresIn":3600,"partyId":0}""")!!
        val after = System.currentTimeMillis()
        assertEquals("tok", p.accessToken)
        // expiresIn counts seconds: 3600 becomes 3_600_000 ms added to the clock, so the result
        // must lie between the two clock reads plus that span.
        assertTrue(p.accessTokenExpiresAtEpochMilliseconds in before + 3_600_000..after + 3_600_000)
        assertNull(p.partyId)
        assertNull(parse("""{"token":"t","refreshToken":"r","expiresIn":60,"partyId":-3}""")!!.partyId)
    }

    @Test fun refusesResponseWithoutUsableTokenOrExpiry() {
        // Each case lacks one requirement; the last shows that a negative absolute expiry refuses
        // the response instead of falling back to expiresIn.
        for (json in listOf(
            """{"refreshToken":"r","expiresIn":60}""",
            """{"accessToken":"  ","refreshToken":"r","expiresIn":60}""",
            """{"accessToken":"a","expiresIn":60}""",
            """{"accessToken":"a","refreshToken":"r"}""",
            """{"accessToken":"a","refreshToken":"r","expiresIn":0}""",
            """{"accessToken":"a","refreshToken":"r","accessTokenExpiresAtEpochMilliseconds":-1,"expiresIn":60}"""
        )) assertNull(json, parse(json))
    }

    @Test fun refreshIsScheduledOneMinuteEarlyAndNeverNegative() {
        // With 600_000 ms left, one minute early gives 540_000; with 30_000 ms left the delay
        // would go negative and is held at 0.
        assertEquals(540_000L, computeNextRefreshDelay(1_600_000L, 1_000_000L))
        assertEquals(0L, computeNextRefreshDelay(1_030_000L, 1_000_000L))
        // Exactly 60_000 ms left counts as expiring soon; 60_001 does not.
        assertTrue(isTokenExpiringSoon(1_060_000L, 1_000_000L))
        assertFalse(isTokenExpiringSoon(1_060_001L, 1_000_000L))
    }
}
