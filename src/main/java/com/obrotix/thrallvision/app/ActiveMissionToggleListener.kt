/*
 * Handles a checked-state change on the toggle by getting a sign-in token and a mission id from
 * the activity, then passing both, with the new state, to activity.executePerceptionScopeToggle.
 * When the id is not known yet, activity.resolveActiveAcceptedMission looks it up and the flow
 * finishes in its callback. Every failure path flips the toggle back and shows a toast.
 */
package com.obrotix.thrallvision.app

import android.widget.CompoundButton
import android.widget.Toast

class ActiveMissionToggleListener(
    private val activity: MainActivity
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // The toggle only works for a signed-in user.
        val token = activity.authenticatedTokenOrNull()
        if (token == null) {
            // Not signed in: revert the toggle without re-triggering this listener and tell the user.
            buttonView.setOnCheckedChangeListener(null)
            buttonView.isChecked = !isChecked
            buttonView.setOnCheckedChangeListener(this)
            Toast.makeText(activity, "Please log in first.", Toast.LENGTH_SHORT).show()
            return
        }

        val missionId = activity.activeAcceptedMissionId
        if (missionId == null) {
            // No mission linked yet: resolve it on demand, reverting the toggle if none is found.
            activity.log("[TAGAWAREA] activeAcceptedMissionId is null on toggle; attempting on-demand resolution")
            // The toggle stays disabled while the lookup is pending, so it cannot fire again. The
            // callback re-enables it first, whether or not an id came back.
            buttonView.isEnabled = false
            activity.resolveActiveAcceptedMission { resolvedId ->
                buttonView.isEnabled = true
                if (resolvedId != null) {
                    activity.executePerceptionScopeToggle(
                        buttonView,
                        this,
                        resolvedId,
                        token,
                        isChecked
                    )
                } else {
                    // This is the same detached revert as the sign-in path. isChecked is the value
                    // captured when the toggle first fired, so the toggle returns to its state
                    // before the tap.
                    buttonView.setOnCheckedChangeListener(null)
                    buttonView.isChecked = !isChecked
                    buttonView.setOnCheckedChangeListener(this)
                    Toast.makeText(activity, "No active mission available.", Toast.LENGTH_SHORT).show()
                }
            }
            return
        }

        activity.executePerceptionScopeToggle(
            buttonView,
            this,
            missionId,
            token,
            isChecked
        )
    }
}
