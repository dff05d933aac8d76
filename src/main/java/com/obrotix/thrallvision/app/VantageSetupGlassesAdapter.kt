/*
 * Styles the glasses setup spinner. In the closed view, an entry starting with "Click here" (any
 * case) gets yellow text and every other entry gets white text, both on a blue-grey background.
 * Dropdown rows get white text on a darker blue background with extra padding.
 */
package com.obrotix.thrallvision.app

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

internal class VantageSetupGlassesAdapter(
    private val mainActivity: MainActivity,
    private val choices: List<String>
) : ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_item, choices) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return super.getView(position, convertView, parent).also {
            with(mainActivity) {
                safeStyleSpinnerView(
                    it,
                    if (choices.getOrNull(position).orEmpty().startsWith("Click here", ignoreCase = true)) {
                        Color.parseColor("#F6C84C")
                    } else {
                        Color.WHITE
                    },
                    Color.parseColor("#243246")
                )
            }
        }
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return super.getDropDownView(position, convertView, parent)
            .also {
                with(mainActivity) { safeStyleSpinnerView(it, Color.WHITE, Color.parseColor("#1B2A3C")) }
                // Padding is applied after styling so it is the final value on the row.
                it.setPadding(24, 20, 24, 20)
            }
    }
}
