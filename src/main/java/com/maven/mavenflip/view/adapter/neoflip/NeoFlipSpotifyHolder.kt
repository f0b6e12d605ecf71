/*
 * Holds the views of one Spotify-style list row, looked up once when the holder is created so
 * binding code can reach them without searching again. The cover, title, details and divider come
 * first, then the listen label, the description and three image buttons.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R

class NeoFlipSpotifyHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {

    var imgCover : ImageView
    var txtTitle: TextView
    var txtDetails: TextView
    var viewLine: View

    var txtSpotify: TextView
    var txtDescription: TextView
    var imgSpotifyExtern: ImageButton
    var imgSpotifyShare: ImageButton
    var imgSpotifyPlay: ImageButton

    init {
        imgCover = itemView.findViewById(R.id.imgCover)
        txtTitle = itemView.findViewById(R.id.txtTitle)
        txtDetails = itemView.findViewById(R.id.txtDetails)
        // The viewLine field is found under the layoutLine id.
        viewLine = itemView.findViewById(R.id.layoutLine)

        txtSpotify = itemView.findViewById(R.id.txtListenSpotify)
        txtDescription = itemView.findViewById(R.id.txtDescription)
        imgSpotifyExtern = itemView.findViewById(R.id.imgSpotifyExtern)
        imgSpotifyShare = itemView.findViewById(R.id.imgSpotifyShare)
        imgSpotifyPlay = itemView.findViewById(R.id.imgSpotifyPlay)

    }


}
