/*
 * Brings up a live preview by making sure the SDK is initialized and a device session exists and
 * is started, then picks a stream path. It polls until the session reports STARTED. If it does, it
 * sends the start-video action; otherwise it starts SignalR streaming directly under a display
 * name taken from the text field.
 */
package com.obrotix.thrallvision.app

import com.meta.wearable.dat.core.session.DeviceSessionState

import kotlinx.coroutines.delay

internal suspend fun startLivePovPreview(activity: MainActivity) {
    activity.isStartButtonPressed = true; activity.log("[UI] Start Live POV Preview button pressed.")
    // The fixed 1500 ms wait gives initialization time, but nothing here confirms that it
    // finished.
    if (!activity.sdkInitialized) { activity.log("[UI] SDK not initialized. Initializing first..."); activity.initSdk(); delay(1500) }
    if (MainActivity.activeSession == null) { activity.log("[UI] No active session found. Creating session automatically..."); activity.createSession() }
    else if (MainActivity.activeSession?.state?.value != DeviceSessionState.STARTED) { activity.log("[UI] Session exists but not started. Starting session automatically..."); MainActivity.activeSession?.start() }
    // Polls at most 30 times at 200 ms intervals, roughly 6 seconds, before falling back.
    var attempts = 0; while (MainActivity.activeSession?.state?.value != DeviceSessionState.STARTED && attempts < 30) { delay(200); attempts++ }
    if (MainActivity.activeSession?.state?.value == DeviceSessionState.STARTED) { activity.log("[UI] Active session confirmed. Dispatching stream start..."); activity.sendAction("com.obrotix.thrallvision.app.ACTION_START_VIDEO") }
    else { activity.log("[UI] Meta session pending/not started. Starting WebRTC Live Stream directly..."); val seeerName = activity.seeerDisplayNameEditText.text?.toString()?.let { it.ifBlank { "See'er Operator" } } ?: "See'er Operator"; activity.startSignalRStreaming(seeerName, "Operator") }
}
