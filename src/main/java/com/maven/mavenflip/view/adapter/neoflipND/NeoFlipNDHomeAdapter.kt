/*
 * The adapter shows lstIssue in it_neoflip_nd_home cells. Each bind loads the cover with Glide,
 * sets the title and picks the star icon from lstFavorite. Taps on the cell, the star and the bin
 * are only passed to the caller's three callbacks; the adapter changes no data itself.
 */
package com.maven.mavenflip.view.adapter.neoflipND

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflipND.Favorite

/**
 * Grid of downloaded editions: cover and title open it, the star shows and toggles the favourite,
 * the bin asks to delete it.
 */
class NeoFlipNDHomeAdapter(
    private var lstIssue: List<Issue>,
    private val lstFavorite: List<Favorite>,
    private val fncClick: (Issue) -> Unit,
    private val fncFavorite: (Issue) -> Unit,
    private val fncDelete: (View, Issue) -> Unit
) : RecyclerView.Adapter<NeoFlipNDHomeAdapter.Holder>() {

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgCover: ImageView = itemView.findViewById(R.id.imgCover)
        val txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
        val imgFavorite: ImageView = itemView.findViewById(R.id.imgFavorite)
        val imgDelete: ImageView = itemView.findViewById(R.id.imgDelete)
    }

    /**
     * This only swaps the list. Nothing here notifies the grid, so the caller has to do that for
     * it to redraw.
     */
    fun setLstIssue(list: List<Issue>) {
        lstIssue = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_nd_home, parent, false))

    override fun getItemCount() = lstIssue.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val issue = lstIssue[position]
        Glide.with(holder.itemView.context).load(issue.capaedicao).into(holder.imgCover)
        holder.txtTitle.text = issue.titulo
        // An issue counts as a favourite when any Favorite has the same ed. The adapter never
        // changes lstFavorite, so the star shows that list as it is at each bind.
        holder.imgFavorite.setImageResource(
            if (lstFavorite.any { it.ed == issue.ed }) R.drawable.ic_neoflip_nd_favorite_selected
            else R.drawable.ic_neoflip_nd_star)
        holder.itemView.setOnClickListener { fncClick(issue) }
        holder.imgFavorite.setOnClickListener { fncFavorite(issue) }
        // fncDelete also gets the bin view that was tapped.
        holder.imgDelete.setOnClickListener { fncDelete(it, issue) }
    }
}
