/*
 * Follows a DeviceSession's state flow for as long as the calling coroutine runs, because collect
 * suspends until the flow ends or the coroutine is cancelled. Each state is logged, then reported
 * to liveOperatorPresenter and shown in the session text view on the UI thread. STARTED starts
 * SignalR streaming and any other state stops it.
 */
package com.obrotix.thrallvision.app

import android.graphics.Color

suspend fun MainActivity.collectDeviceSessionState(session: com.meta.wearable.dat.core.session.DeviceSession) {
                        session.state.collect { state ->
                            log("MainActivity Session state (recovered): $state")
                            runOnUiThread {
                                liveOperatorPresenter.onCaptureEvidence(
                                    state == com.meta.wearable.dat.core.session.DeviceSessionState.STARTED,
                                    userSelectedDeviceName
                                )
                                // The text view is initialized late; skip the update until it exists.
                                val sessionTextView = try {
                                    activeSessionTextView
                                } catch (e: UninitializedPropertyAccessException) {
                                    null
                                }
                                sessionTextView?.let { textView ->
                                    textView.text = "Active Session: ${if (state == com.meta.wearable.dat.core.session.DeviceSessionState.STARTED) "Yes" else "No ($state)"}"
                                    textView.setTextColor(
                                        if (state == com.meta.wearable.dat.core.session.DeviceSessionState.STARTED) Color.GREEN
                                        else Color.RED
                                    )
                                }
                            }
                            if (state == com.meta.wearable.dat.core.session.DeviceSessionState.STARTED) {
                                // These calls run outside runOnUiThread, on whatever dispatcher
                                // collects the flow. Every non-STARTED state, repeats included,
                                // calls stopSignalRStreaming again.
                                startSignalRStreaming("Meta Seeer", "Seeer")
                            } else {
                                stopSignalRStreaming()
                            }
                        }
                    }
