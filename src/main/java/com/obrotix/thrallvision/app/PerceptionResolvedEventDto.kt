/*
 * Mutable data holder for a resolved perception event; text fields default to empty strings, and
 * the optional namespace, zone and entity details default to null.
 */
package com.obrotix.thrallvision.app

data class PerceptionResolvedEventDto(
    var publicObservationId: String = "",
    var streamId: String = "",
    var missionPublicId: String = "",
    var eventType: String = "",
    var resolutionState: String = "",
    var identifierType: String = "",
    var identifierNamespace: String? = null,
    var rawValue: String = "",
    var thrallZoneId: Int? = null,
    var physicalEntityName: String? = null,
    var physicalEntityType: String? = null,
    var observedAtUtc: String = ""
)
