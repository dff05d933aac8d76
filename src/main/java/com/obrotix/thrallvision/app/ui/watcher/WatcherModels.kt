package com.obrotix.thrallvision.app.ui.watcher

/**
 * A See'er pin on the Watch'er map.
 */
data class SeeErMarker(
    val partyId: String,
    val lat: Double,
    val lon: Double,
    val isThrallCasting: Boolean = false
)

/**
 * One perception source of a mission, as /api/v1/missions/{id}/sources lists it.
 */
data class MissionPerceptionSourceDto(
    val missionStreamId: Long,
    val partyId: Long,
    val displayName: String,
    val form: String,
    val subtype: String,
    val presence: String,
    val role: String,
    val streamId: String,
    val antApplication: String,
    val sourceMode: String,
    val isLive: Boolean,
    val isPlayable: Boolean
)

/**
 * A row of the stream spinner: a SignalR session or a mission source.
 */
data class StreamSourceUiModel(val id: String, val displayName: String, val isMissionSource: Boolean)
