/*
 * Binds a list of Spotify media entries into rows that show a Glide-loaded cover, title,
 * description, a date label, and play, share and external-open controls. Each click handler reads
 * the row position from its view's tag and looks up listMedia when the click happens. Detail and
 * share clicks go to the caller's functions, while the Spotify text opens the entry's url through
 * SpotifyUtil. Theming is applied through DarkModeUtil, and the separator line's color is picked
 * from the current mode.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoFlip.NeoFlipMedia
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.SpotifyUtil
import java.util.Date

class NeoFlipSpotifyAdapter(
    private val listMedia: List<NeoFlipMedia>,
    private val fncClickDetail: (NeoFlipMedia) -> Unit,
    private val fncClickShare: (NeoFlipMedia) -> Unit
) : RecyclerView.Adapter<NeoFlipSpotifyHolder>() {

    /**
     * Captured in onCreateViewHolder and used by bind for Glide, strings and theming. A bind that
     * runs while it is still null leaves the row untouched.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipSpotifyHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.it_neoflip_spotify, parent, false)
        context = parent.context
        return NeoFlipSpotifyHolder(view)
    }

    override fun getItemCount(): Int {
        return listMedia.size
    }

    override fun onBindViewHolder(holder: NeoFlipSpotifyHolder, position: Int) {
        val item = listMedia[position]
        val context = this.context

        if (context != null) {
            Glide.with(context).load(item.thumbnail).into(holder.imgCover)

            holder.txtTitle.text = item.title
            holder.txtDescription.text = item.description

            // The entry counts as "today" when its formatted text equals today's formatted text.
            // How fine that match is depends on what formatDefault prints.
            val formatDate = DateUtil.formatDefault(item.date)
            val formatToday = DateUtil.formatDefault(Date())
            if (formatDate == formatToday) {
                holder.txtDetails.text = context.getString(R.string.neoflip_today)
            } else {
                holder.txtDetails.text = formatDate
            }


            // The play icon and the whole row lead to the same detail callback.
            holder.imgSpotifyPlay.tag = position
            holder.imgSpotifyPlay.setOnClickListener {
                val pos = it.tag as Int
                fncClickDetail.invoke(listMedia[pos])
            }

            holder.itemView.tag = position
            holder.itemView.setOnClickListener {
                val pos = it.tag as Int
                fncClickDetail.invoke(listMedia[pos])
            }

            holder.imgSpotifyShare.tag = position
            holder.imgSpotifyShare.setOnClickListener {
                val pos = it.tag as Int
                fncClickShare.invoke(listMedia[pos])
            }

            holder.txtSpotify.tag = position
            holder.txtSpotify.setOnClickListener {
                val pos = it.tag as Int
                val url = listMedia[pos].url
                // This uses the context captured during bind, not the clicked view's own context.
                SpotifyUtil.getInstance().openExternal(context, url)
            }


            val isDarkMode = DarkModeUtil.isDarkMode(context)

            // VIEWS
            DarkModeUtil.setDarkMode(
                context,
                holder.itemView as ViewGroup,
                listOf()
            )

            // The three action icons get their own dark-mode treatment apart from the row.
            DarkModeUtil.setDarkMode(
                context,
                listOf(
                    holder.imgSpotifyExtern,
                    holder.imgSpotifyPlay,
                    holder.imgSpotifyShare,
                )
            )

            // A darker gray is used in dark mode and a lighter one otherwise. parseColor takes
            // these #RRGGBB strings.
            val colorStroke = if (isDarkMode) "#3d3d3d" else "#adadad"

            holder.viewLine.background = ColorDrawable(Color.parseColor(colorStroke))
        }
    }

    private fun setBorder(obj: View, colorStroke: Int, corner: Float) {
        val shape = GradientDrawable()
        shape.cornerRadius = corner
        shape.setStroke(1, colorStroke)
        obj.background = shape
    }
}
