/*
 * Styles a spinner of plain device-name strings through the activity's safeStyleSpinnerView
 * extension. The closed spinner shows white text, and each open dropdown row shows white text on a
 * dark background with extra padding.
 */
package com.obrotix.thrallvision.app

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

internal class DeviceDropdownAdapter(
    private val mainActivity: MainActivity,
    list: List<String>
) : ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_item, list) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        with(mainActivity) { safeStyleSpinnerView(view, Color.WHITE) }
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)
        with(mainActivity) { safeStyleSpinnerView(view, Color.WHITE, Color.parseColor("#2A2A2A")) }
        // The padding is set after styling, so it overrides any padding the styling step or the
        // recycled row view carried.
        view.setPadding(24, 20, 24, 20)
        return view
    }
}
