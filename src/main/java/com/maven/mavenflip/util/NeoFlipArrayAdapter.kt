package com.maven.mavenflip.util

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * A spinner's texts in the colour of the current mode, so they stay readable on the dark spinner.
 */
class NeoFlipArrayAdapter(context: Context, resource: Int, objects: List<String>) :
    ArrayAdapter<String>(context, resource, objects) {

    /**
     * Recycled views also pass through here, so the colour is set again on each bind, in the
     * closed spinner and in its drop-down rows alike.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        paint(super.getView(position, convertView, parent))

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        paint(super.getDropDownView(position, convertView, parent))

    /**
     * A row whose view is not a TextView is handed back unpainted rather than failing the cast.
     */
    private fun paint(view: View): View {
        (view as? TextView)?.setTextColor(DarkModeUtil.getColorStateList(context))
        return view
    }
}
