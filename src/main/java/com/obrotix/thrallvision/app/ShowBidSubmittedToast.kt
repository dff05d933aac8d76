package com.obrotix.thrallvision.app

import android.widget.Toast

internal fun MainActivity.showBidSubmittedToast(code: Int, centsPerMinute: Int) {
    // Only 200 or 201 gets the long offer-sent toast; other codes get a short failure one.
    if (code == 200 || code == 201) {
        Toast.makeText(
            this@showBidSubmittedToast,
            "Voice Assistance offer (${centsPerMinute}¢/min) sent to See'er!",
            Toast.LENGTH_LONG
        ).show()
    } else {
        Toast.makeText(this@showBidSubmittedToast, "Offer Failed: HTTP $code", Toast.LENGTH_SHORT).show()
    }
}
