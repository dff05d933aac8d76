/*
 * Pushes every text change straight to webrtcController.updateSignalingUrl from onTextChanged
 * rather than afterTextChanged, and a null text becomes an empty string. Changes typed before the
 * late-initialized controller exists are dropped, not replayed.
 */
package com.obrotix.thrallvision.app

import android.text.Editable
import android.text.TextWatcher

class SignalingUrlWatcher(
    private val activity: MainActivity
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The controller is initialized late; skip updates until it exists.
        val controller = try {
            activity.webrtcController
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
        controller?.updateSignalingUrl(s?.toString() ?: "")
    }
    override fun afterTextChanged(s: Editable?) {}
}
