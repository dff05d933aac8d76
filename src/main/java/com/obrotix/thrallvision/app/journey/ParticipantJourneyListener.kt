package com.obrotix.thrallvision.app.journey

/**
 * What [ParticipantJourneyController] hands back to its host as the entry journey goes on.
 */
interface ParticipantJourneyListener {
    fun onInitialPermissionsRequired()
    fun onAuthenticationRequired()
    fun onNearbyDevicesPermissionRequired(role: String, permissions: Array<String>)
    fun onCaptureDeviceSelected(stableId: String?, name: String, role: String)
    fun onJourneyDestinationSelected(role: String)
    fun onRoleConfirmed(uiRole: String)
}
