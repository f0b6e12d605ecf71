/*
 * Looks up the views of one subject row and stores each text view's initial size in sp as a Float
 * in its tag. NeoFlipSubjectAdapter reads that tag as the base for its font offset.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R

class NeoFlipSubjectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var viewLine: View

    var txtEditoria: TextView
    var txtTitle: TextView
    var txtPage: TextView
    var txtText: TextView
    var txtAuthor : TextView
    var txtEmail : TextView

    init {
        viewLine = itemView.findViewById(R.id.viewLine)
        txtEditoria = itemView.findViewById(R.id.txtEditoria)
        // textSize is in pixels, so dividing by scaledDensity gives sp: 42px at a scaledDensity of
        // 3.0 stores 14.0. This runs once per holder, before any resizing, so the tag keeps the
        // layout's size.
        txtEditoria.setTag(txtEditoria.textSize / itemView.context.resources.displayMetrics.scaledDensity)
        txtTitle = itemView.findViewById(R.id.txtTitle)
        txtTitle.setTag(txtTitle.textSize / itemView.context.resources.displayMetrics.scaledDensity)
        txtPage = itemView.findViewById(R.id.txtPage)
        txtPage.setTag(txtPage.textSize / itemView.context.resources.displayMetrics.scaledDensity)
        txtText = itemView.findViewById(R.id.txtText)
        txtText.setTag(txtText.textSize / itemView.context.resources.displayMetrics.scaledDensity)
        txtAuthor = itemView.findViewById(R.id.txtAuthor)
        txtAuthor.setTag(txtAuthor.textSize / itemView.context.resources.displayMetrics.scaledDensity)
        txtEmail = itemView.findViewById(R.id.txtEmail)
        txtEmail.setTag(txtEmail.textSize / itemView.context.resources.displayMetrics.scaledDensity)
    }

}
