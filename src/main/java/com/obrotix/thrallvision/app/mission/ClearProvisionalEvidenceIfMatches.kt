package com.obrotix.thrallvision.app.mission

/**
 * Clears the stored provisional evidence ID if the active mission matches the given mission.
 */
internal fun MissionFulfillmentController.clearProvisionalEvidenceIfMatches(missionId: String) {
    val context = coordinator.activeContext
    // With no active context the null mission ID never equals missionId, so nothing is cleared.
    if (context?.missionId.equals(missionId, ignoreCase = true)) {
        activeProvisionalEvidenceId = null
    }
}
