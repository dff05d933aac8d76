/*
 * Styles a glasses-name spinner through the activity's safeStyleSpinnerView extension. The closed
 * view gets white text, and dropdown rows get white text on a dark background, with no padding
 * change. Each view comes from the stock ArrayAdapter and is styled again every time, including
 * recycled views.
 */
package com.obrotix.thrallvision.app

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

internal class LiveVantageGlassesAdapter(
    private val mainActivity: MainActivity,
    list: List<String>
) : ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_item, list) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return super.getView(position, convertView, parent).also {
            with(mainActivity) { safeStyleSpinnerView(it, Color.WHITE) }
        }
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return super.getDropDownView(position, convertView, parent)
            .also {
                with(mainActivity) { safeStyleSpinnerView(it, Color.WHITE, Color.parseColor("#2A2A2A")) }
            }
    }
}
