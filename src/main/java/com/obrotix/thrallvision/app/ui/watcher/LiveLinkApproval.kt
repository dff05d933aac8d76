/*
 * Moves a pending LiveLink request to active, refreshes its UI, then starts audio for the stream.
 */
package com.obrotix.thrallvision.app.ui.watcher

import android.util.Log
import com.obrotix.thrallvision.app.LiveLinkSipManager

internal fun WatcherMapFragment.onLiveLinkApproved(streamId: String) {
    isLiveLinkRequestPending = false
    isLiveLinkActive = true
    updateLiveLinkUI()
    Log.d("WatcherMapFragment", "LiveLink Approved! Connecting WebRTC Audio...")
    // Skipped when the fragment is detached and has no context.
    context?.let { LiveLinkSipManager.startLiveLink(it, streamId, false) }
}
