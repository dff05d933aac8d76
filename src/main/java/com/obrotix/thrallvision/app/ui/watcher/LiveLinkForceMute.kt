/*
 * Sets the muted flag, mutes through LiveLinkSipManager, and only then refreshes the LiveLink UI.
 */
package com.obrotix.thrallvision.app.ui.watcher

import android.util.Log
import com.obrotix.thrallvision.app.LiveLinkSipManager

internal fun WatcherMapFragment.onLiveLinkForceMuted() {
    isLiveLinkMuted = true
    LiveLinkSipManager.forceMute()
    updateLiveLinkUI()
    Log.d("WatcherMapFragment", "LiveLink Force Muted by Operator.")
}
