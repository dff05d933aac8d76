/*
 * Stores each registration state on the activity and logs it. On the UI thread it then shows the
 * state in the registration label, green for REGISTERED and red otherwise, and refreshes the
 * guidance.
 */
package com.obrotix.thrallvision.app

import android.graphics.Color

import com.meta.wearable.dat.core.types.RegistrationState

import kotlinx.coroutines.flow.FlowCollector

class RegistrationStateCollector(private val activity: MainActivity) : FlowCollector<RegistrationState> {
    override suspend fun emit(value: RegistrationState) {
        // The state is assigned before the UI work is posted, so updateGuidance runs after this
        // value is stored.
        activity.latestRegistrationState = value
        activity.log("[NATIVE-PROOF] registrationState=$value")
        activity.log("[NATIVE-PROOF] registration callback state=$value error=none")
        activity.runOnUiThread {
            activity.registrationStateTextView.text = "Registration State: $value"
            if (value == RegistrationState.REGISTERED) {
                activity.registrationStateTextView.setTextColor(Color.GREEN)
            } else {
                activity.registrationStateTextView.setTextColor(Color.RED)
            }
            activity.updateGuidance()
        }
    }
}
