/*
 * Gives a string spinner dark styling: ArrayAdapter builds or recycles each row from
 * simple_spinner_item, and both overrides then restyle that view, with the closed spinner and the
 * open drop-down list getting different shades, padding and text size.
 */
package com.obrotix.thrallvision.app

class DarkSpinnerAdapter(context: android.content.Context, items: Array<String>) :
    android.widget.ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items) {

    override fun getView(position: Int, convertView: android.view.View?, parent: android.view.ViewGroup): android.view.View {
        val v = super.getView(position, convertView, parent)
        (v as? android.widget.TextView)?.apply {
            setTextColor(android.graphics.Color.WHITE)
            setBackgroundColor(android.graphics.Color.parseColor("#2A2A2A"))
            setPadding(20, 16, 20, 16)
            textSize = 14f
        }
        return v
    }

    override fun getDropDownView(position: Int, convertView: android.view.View?, parent: android.view.ViewGroup): android.view.View {
        val v = super.getDropDownView(position, convertView, parent)
        (v as? android.widget.TextView)?.apply {
            setTextColor(android.graphics.Color.WHITE)
            setBackgroundColor(android.graphics.Color.parseColor("#1E1E1E"))
            setPadding(24, 24, 24, 24)
            textSize = 15f
        }
        return v
    }
}
