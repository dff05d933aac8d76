/*
 * Shows a long toast with responseType inserted verbatim into the offer message.
 */
package com.obrotix.thrallvision.app

import android.widget.Toast

internal fun showVoiceAssistanceOfferToast(activity: MainActivity, responseType: String) {
    Toast.makeText(activity, "Voice assistance offer $responseType!", Toast.LENGTH_LONG).show()
}
