package com.obrotix.thrallvision.app.ui.watcher

import com.obrotix.thrallvision.app.SessionDto
import com.obrotix.thrallvision.app.SignalRManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun WatcherMapFragment.refreshStreams(
    sources: List<MissionPerceptionSourceDto>,
    signalRManager: SignalRManager?
) {
    // Sources are stored even when the session lookup is skipped.
    activeMissionSourcesList = sources
    if (signalRManager?.isConnected == true) {
        signalRManager.getActiveSessions { liveSessions: List<SessionDto> ->
            CoroutineScope(Dispatchers.Main).launch {
                activeSessionsList = liveSessions
                updateStreamSpinner()
            }
        }
    } else {
        // Without a connection the list is emptied so old sessions are not shown.
        activeSessionsList = emptyList()
        updateStreamSpinner()
    }
}
