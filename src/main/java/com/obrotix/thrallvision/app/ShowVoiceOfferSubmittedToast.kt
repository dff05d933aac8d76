/*
 * Shows a short toast with the offered price, e.g. "(25¢/min)".
 */
package com.obrotix.thrallvision.app

import android.widget.Toast

internal fun MainActivity.showVoiceOfferSubmittedToast(centsPerMinute: Int) {
    Toast.makeText(
        this@showVoiceOfferSubmittedToast,
        "Voice offer submitted (${centsPerMinute}¢/min)",
        Toast.LENGTH_SHORT
    ).show()
}
