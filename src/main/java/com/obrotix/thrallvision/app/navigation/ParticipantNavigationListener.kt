package com.obrotix.thrallvision.app.navigation

/**
 * The places that the bottom bar and the side drawer lead to.
 */
enum class NavigationDestination {
    ROLES, LIVE_POV, OPERATOR_CHAT, CONTACTS, HOME, DIAGNOSTICS, VIDEO_SETTINGS, META_AUDIO_SETUP
}

interface ParticipantNavigationListener {
    fun onNavigate(dest: NavigationDestination)
    fun onUpdateJpegCompression(quality: Int)
    fun onUpdateFpsLimit(frameIntervalMs: Long)
}
