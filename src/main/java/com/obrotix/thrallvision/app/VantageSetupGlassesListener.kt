/*
 * On each spinner selection, persists the chosen glasses name to the ThrallPrefs preferences under
 * vantage_setup_input_selection. It then asks the activity to re-check whether setup can continue.
 */
package com.obrotix.thrallvision.app

import android.content.Context
import android.view.View
import android.widget.AdapterView

internal class VantageSetupGlassesListener(
    private val choices: List<String>,
    private val mainActivity: MainActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val selected = choices.getOrNull(position).orEmpty()
        // Placeholder entries (blank, "Click here", "No glasses available", "No registered") are
        // skipped, so an earlier saved choice is never overwritten by a prompt.
        if (
            selected.isNotBlank() &&
            !selected.startsWith("Click here", ignoreCase = true) &&
            !selected.startsWith("No glasses available", ignoreCase = true) &&
            !selected.startsWith("No registered", ignoreCase = true)
        ) {
            // apply() writes asynchronously, so a read right after may not see it on disk.
            mainActivity.getSharedPreferences("ThrallPrefs", Context.MODE_PRIVATE)
                .edit()
                .putString("vantage_setup_input_selection", selected)
                .apply()
        }
        // Runs for placeholders too, so the gate is re-evaluated on every selection.
        mainActivity.updateVantageSetupContinueGate()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
