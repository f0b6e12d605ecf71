package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R

/**
 * Holds the item views of one video row, looked up once when the holder is created.
 */
class NeoFlipYoutubeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Each id must be in the row layout: a missing view fails the non-null property when the
     * holder is created. The fields can be reassigned.
     */
    var imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    var txtDetails: TextView = itemView.findViewById(R.id.txtDetails)
    var viewLine: View = itemView.findViewById(R.id.viewLine)
}
