/*
 * Styles each spinner row after the base adapter inflates or recycles it. The closed spinner view
 * gets white text through activity.safeStyleSpinnerView. Dropdown rows get white text on a dark
 * background plus extra padding.
 */
package com.obrotix.thrallvision.app

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

class SpinnerStyleAdapter(
    private val activity: MainActivity,
    items: List<String>
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        activity.safeStyleSpinnerView(view, Color.WHITE)
        return view
    }
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)
        activity.safeStyleSpinnerView(view, Color.WHITE, Color.parseColor("#2A2A2A"))
        // These padding values are raw pixels, not dp, so their visual size changes with screen
        // density.
        view.setPadding(24, 20, 24, 20)
        return view
    }
}
