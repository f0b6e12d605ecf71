package com.maven.mavenflip.view.adapter.neoflipHarpers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipHarpers.News
import com.maven.mavenflip.util.DarkModeUtil

/**
 * News rows (cover and title); a tap passes the news to fncClick. The list is read as it is at each
 * bind, so pages added to it show after a notify.
 */
class NeoFlipHarpersListNewsAdapter(private val lstNews: ArrayList<News>,
                                    private val fncClick: (News) -> Unit) :
    RecyclerView.Adapter<NeoFlipHarpersListNewsAdapter.NewsHolder>() {

    class NewsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgCover: ImageView = itemView.findViewById(R.id.imgCover)
        val txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsHolder =
        NewsHolder(LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_harpers_news, parent, false))

    /**
     * Read live, so the count follows the list after a notify.
     */
    override fun getItemCount(): Int = lstNews.size

    override fun onBindViewHolder(holder: NewsHolder, position: Int) {
        val item = lstNews[position]
        val context = holder.itemView.context
        Glide.with(context).load(item.imgCover).into(holder.imgCover)
        holder.txtTitle.text = item.title
        // Set at every bind, so a recycled row opens its current news.
        holder.itemView.setOnClickListener { fncClick(item) }
        // Applied at every bind, so recycled rows follow the current theme.
        DarkModeUtil.setDarkMode(context, holder.itemView as ViewGroup, listOf())
    }
}
