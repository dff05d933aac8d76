/*
 * Gives each back press to activity.handleAppBackNavigation first; when that returns false,
 * disables this callback and re-dispatches to the next handler.
 */
package com.obrotix.thrallvision.app

import androidx.activity.OnBackPressedCallback

class BackNavigationCallback(
    private val activity: MainActivity
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (!activity.handleAppBackNavigation()) {
            isEnabled = false
            activity.onBackPressedDispatcher.onBackPressed()
        }
    }
}
