/*
 * Passes a received marker list straight on to updateMapMarkers.
 */
package com.obrotix.thrallvision.app.ui.watcher

internal fun WatcherMapFragment.observeMapMarkers(list: List<SeeErMarker>) {
    updateMapMarkers(list)
}
