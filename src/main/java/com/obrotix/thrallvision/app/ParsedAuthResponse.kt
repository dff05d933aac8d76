/*
 * Holds the tokens, the access expiry in epoch milliseconds and an optional party id from a
 * sign-in response.
 */
package com.obrotix.thrallvision.app

data class ParsedAuthResponse(
    val accessToken: String,
    val refreshToken: String,
    val accessTokenExpiresAtEpochMilliseconds: Long,
    val partyId: Long? = null
)
