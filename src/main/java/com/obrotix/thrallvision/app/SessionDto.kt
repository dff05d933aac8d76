/*
 * Holds one session's fields as mutable properties; every field has a default, and endTime
 * defaults to null.
 */
package com.obrotix.thrallvision.app

data class SessionDto(
    var sessionId: String = "",
    var operatorName: String = "",
    var startTime: String = "",
    var endTime: String? = null,
    var isActive: Boolean = false,
    var seeerPartyId: Long = 0,
    var city: String = "",
    var state: String = "",
    var country: String = ""
)
