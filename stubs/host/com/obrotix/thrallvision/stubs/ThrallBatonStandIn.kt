// Stand-in for the ThrallBATON macro service (not the real one), on ThrallServer: GET
// /api/ThrallBaton/GetKP7Command?partyId=&serialNumber=&commandSequence= answers {"actionURL": ...}
// with the macro set for that digit sequence (for that party and device serial number, else for
// anyone), or 404. Macros are set with setMacro; an actionURL that starts with "http" is fetched
// by the app, anything else is an app command.
package com.obrotix.thrallvision.stubs

import java.util.concurrent.ConcurrentHashMap

class ThrallBatonStandIn(private val server: ThrallServer) {
    private val macros = ConcurrentHashMap<String, String>()

    fun setMacro(commandSequence: String, actionUrl: String, partyId: Long? = null, serialNumber: String? = null) {
        macros["${partyId ?: "*"}|${serialNumber ?: "*"}|$commandSequence"] = actionUrl
    }

    internal fun install() {
        server.get("/api/ThrallBaton/GetKP7Command") { req ->
            val sequence = req.query("commandSequence") ?: throw HttpError(400, "commandSequence required")
            val action = macros["${req.query("partyId")}|${req.query("serialNumber")}|$sequence"] ?: macros["*|*|$sequence"]
            if (action == null) err(404, "No macro for $sequence") else json(mapOf("actionURL" to action))
        }
    }
}
