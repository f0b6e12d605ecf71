package com.maven.mavenflip.view.adapter.neoflip

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Index
import com.maven.mavenflip.model.Page
import com.maven.mavenflip.util.DarkModeUtil

/**
 * The index entries of an edition, each with the thumb of the page it points at; a tap passes that
 * page to fncClick. An entry whose page is not in lstPages shows no thumb and does nothing.
 */
class NeoFlipHomeBookAdapter(private val lstIndex: List<Index>,
                             private val lstPages: List<Page>,
                             private val fncClick: (Page) -> Unit) :
    RecyclerView.Adapter<NeoFlipHomeBookAdapter.BookHolder>() {

    class BookHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgCover: ImageView = itemView.findViewById(R.id.imgCover)
        val txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookHolder =
        BookHolder(LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_home_book, parent, false))

    override fun getItemCount(): Int = lstIndex.size

    override fun onBindViewHolder(holder: BookHolder, position: Int) {
        val index = lstIndex[position]
        // The first page with the entry's pageId; no such page gives null.
        val page = lstPages.find { it.pageId == index.pageId }
        val context = holder.itemView.context
        // A null thumb is loaded as null, which leaves the cover without an image.
        Glide.with(context).load(page?.thumb).into(holder.imgCover)
        holder.txtTitle.text = index.title
        // Set at every bind, so a recycled row never keeps the previous entry's page.
        holder.itemView.setOnClickListener { page?.let(fncClick) }
        // Applied at every bind, so recycled rows follow the current theme.
        DarkModeUtil.setDarkMode(context, holder.itemView as ViewGroup, listOf())
    }
}
