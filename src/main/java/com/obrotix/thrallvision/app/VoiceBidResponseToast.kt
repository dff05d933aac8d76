/*
 * Shows a short toast echoing responseType after "Responded: ".
 */
package com.obrotix.thrallvision.app

import android.widget.Toast

internal fun showVoiceBidResponseToast(activity: MainActivity, responseType: String) {
    Toast.makeText(activity, "Responded: $responseType", Toast.LENGTH_SHORT).show()
}
