package com.maven.mavenflip.view.adapter.neoflipHarpers

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.progressindicator.CircularProgressIndicator
import com.maven.mavenflip.R

/**
 * Holds the views of one edition in a horizontal row: the cover in its frame, the title, and the
 * options panel with favourite, download and share, plus the download progress.
 */
open class NeoFlip2HorizontalHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Open so the grid holder reuses these lookups. Every id must be in both layouts: a missing
     * one fails the non-null property at creation.
     */
    val imgCover: ImageView = itemView.findViewById(R.id.imgCover)
    val txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    val layoutOptions: ViewGroup = itemView.findViewById(R.id.layoutOptions)
    val imgOptions: ImageView = itemView.findViewById(R.id.imgOptions)
    val imgFavorite: ImageView = itemView.findViewById(R.id.imgFavorite)
    val imgDownload: ImageView = itemView.findViewById(R.id.imgDownload)
    val imgShare: ImageView = itemView.findViewById(R.id.imgShare)
    val layoutDownload: ViewGroup = itemView.findViewById(R.id.layoutDownload)
    val progress: CircularProgressIndicator = itemView.findViewById(R.id.progress)
    val viewFrameText: View = itemView.findViewById(R.id.frameText)
    /**
     * The frame is typed as a ViewGroup, so the frameImage view must be one.
     */
    val viewFrameImage: ViewGroup = itemView.findViewById(R.id.frameImage)
}
