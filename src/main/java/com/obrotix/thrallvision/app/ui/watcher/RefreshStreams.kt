/*
 * Stores the mission sources and rebuilds the stream spinner from active sessions, fetched through
 * SignalR when connected and empty otherwise.
 */
package com.obrotix.thrallvision.app.ui.watcher

import androidx.lifecycle.lifecycleScope
import com.obrotix.thrallvision.app.SessionDto
import com.obrotix.thrallvision.app.SignalRManager
import kotlinx.coroutines.launch

internal fun WatcherMapFragment.refreshStreams(
    sources: List<MissionPerceptionSourceDto>,
    signalRManager: SignalRManager?
) {
    activeMissionSourcesList = sources
    // A null manager counts as not connected, so the else branch runs.
    if (signalRManager?.isConnected == true) {
        // The sessions reach this view only while it lives.
        val viewScope = viewLifecycleOwner.lifecycleScope
        signalRManager.getActiveSessions { liveSessions: List<SessionDto> ->
            viewScope.launch {
                activeSessionsList = liveSessions
                updateStreamSpinner()
            }
        }
    } else {
        activeSessionsList = emptyList()
        updateStreamSpinner()
    }
}
