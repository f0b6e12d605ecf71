// TEMPORARY placeholders (part 8b): the media adapters another part writes, with the constructors
// the home calls; a row's tap opens its item, the Spotify share button shares it. The integrator
// deletes this file (see TempPlaceholders8b.kt).
package com.maven.mavenflip.view.adapter.neoflip

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.model.neoFlip.NeoFlipMedia

class NeoFlipYoutubeAdapter(private val listMedia: List<NeoFlipMedia>,
                            private val fncClickDetail: (NeoFlipMedia) -> Unit) : RecyclerView.Adapter<NeoFlipSpotifyHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = NeoFlipSpotifyHolder(LinearLayout(parent.context))
    override fun getItemCount() = listMedia.size
    override fun onBindViewHolder(holder: NeoFlipSpotifyHolder, position: Int) {
        holder.txtTitle.text = listMedia[position].title
        holder.itemView.setOnClickListener { fncClickDetail(listMedia[position]) }
    }
}

class NeoFlipSpotifyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var txtTitle = TextView(itemView.context).also { (itemView as ViewGroup).addView(it) }
    var imgSpotifyShare = ImageButton(itemView.context).also { (itemView as ViewGroup).addView(it) }
}

class NeoFlipSpotifyAdapter(private val listMedia: List<NeoFlipMedia>,
                            private val fncClickDetail: (NeoFlipMedia) -> Unit,
                            private val fncClickShare: (NeoFlipMedia) -> Unit) : RecyclerView.Adapter<NeoFlipSpotifyHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = NeoFlipSpotifyHolder(LinearLayout(parent.context))
    override fun getItemCount() = listMedia.size
    override fun onBindViewHolder(holder: NeoFlipSpotifyHolder, position: Int) {
        holder.txtTitle.text = listMedia[position].title
        holder.itemView.setOnClickListener { fncClickDetail(listMedia[position]) }
        holder.imgSpotifyShare.setOnClickListener { fncClickShare(listMedia[position]) }
    }
}
