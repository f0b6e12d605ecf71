/*
 * Shows NeoFlipMedia items as video rows with a Glide-loaded thumbnail, a title and a view count,
 * and passes the tapped item to fncClickDetail. The context is captured in onCreateViewHolder, and
 * binding does nothing while it is null.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoFlip.NeoFlipMedia
import com.maven.mavenflip.util.DarkModeUtil

class NeoFlipYoutubeAdapter(private val listMedia: List<NeoFlipMedia>,
                            private val fncClickDetail : (NeoFlipMedia) -> Unit) : RecyclerView.Adapter<NeoFlipYoutubeHolder>() {

    private var context : Context? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipYoutubeHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.it_neoflip_youtube, parent, false)
        context = parent.context
        return NeoFlipYoutubeHolder(view)
    }

    override fun getItemCount(): Int {
        return listMedia.size
    }

    override fun onBindViewHolder(holder: NeoFlipYoutubeHolder, position: Int) {
        val item = listMedia.get(position)

        context?.let {
            Glide.with(it)
                .load(item.thumbnail)
                .into(holder.imgCover)

            holder.txtTitle.text = item.title
            // The count is shown with an English "views" suffix, with no translation or number
            // formatting.
            holder.txtDetails.text = "${item.views} views"

            // The listener looks the item up again from the position stored in the tag, so it
            // hands over the item at that index of listMedia.
            holder.itemView.setTag(position)
            holder.itemView.setOnClickListener {
                fncClickDetail.invoke(listMedia.get(it.tag as Int))
            }

            // Dark mode chooses the divider grey, darker when on, the same as in the subject
            // adapter.
            val darkMode = DarkModeUtil.isDarkMode(it)
            DarkModeUtil.setDarkMode(it, holder.itemView as ViewGroup, listOf())
            holder.viewLine.background = ColorDrawable(Color.parseColor(if(darkMode) "#3d3d3d" else "#adadad"))
        }

    }

}
