/*
 * Clears both the pending and active LiveLink flags, refreshes the UI, then tells
 * LiveLinkSipManager to drop the link.
 */
package com.obrotix.thrallvision.app.ui.watcher

import android.util.Log
import com.obrotix.thrallvision.app.LiveLinkSipManager

internal fun WatcherMapFragment.onLiveLinkDropped() {
    isLiveLinkRequestPending = false
    isLiveLinkActive = false
    updateLiveLinkUI()
    LiveLinkSipManager.dropLiveLink()
    Log.d("WatcherMapFragment", "LiveLink Dropped by Operator.")
}
