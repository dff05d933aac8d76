/*
 * Forwards each operator session snapshot to the activity, updating only the status display from
 * its state on the UI thread.
 */
package com.obrotix.thrallvision.app

import com.obrotix.thrallvision.app.operator.OperatorSessionSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class OperatorStateCollector(
    private val activity: MainActivity
) : FlowCollector<OperatorSessionSnapshot> {
    override suspend fun emit(value: OperatorSessionSnapshot) {
        activity.runOnUiThread { activity.updateOperatorStatusDisplay(value.state) }
    }
}
