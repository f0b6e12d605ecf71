package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R

/**
 * One special-edition row of the library: the event's name, its editions in a horizontal list and
 * the "see all" link.
 */
class NeoFlipLibraryHomeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Each id must be in the row layout: a missing view fails the non-null property when the
     * holder is created.
     */
    val txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    val recycler: RecyclerView = itemView.findViewById(R.id.recycler)
    val txtSeeAll: TextView = itemView.findViewById(R.id.txtSeeAll)
}
