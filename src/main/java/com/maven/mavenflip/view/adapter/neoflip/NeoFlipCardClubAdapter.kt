/*
 * The adapter keeps the offers it is given and binds each one to an it_neoflip_card_club card with
 * its title. A tap hands the bound offer to the caller's onItemClick, and DarkModeUtil recolours
 * the card on every bind.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipND.CardClubItem
import com.maven.mavenflip.util.DarkModeUtil

/**
 * The club's offers, one card each with its title; a tap hands the offer to onItemClick.
 */
class NeoFlipCardClubAdapter(private val items: List<CardClubItem>,
                             private val onItemClick: (CardClubItem) -> Unit) : RecyclerView.Adapter<NeoFlipCardClubAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val txtTitle: TextView = view.findViewById(R.id.txtTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.it_neoflip_card_club, parent, false)
        return Holder(view)
    }

    /**
     * The count is fixed by the list given at construction.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.txtTitle.text = item.title
        // The listener is set again on every bind because a recycled holder must report its
        // current offer, not the one it first showed.
        holder.itemView.setOnClickListener {
            onItemClick(item)
        }
        // Rebinding after the theme changes recolours the card.
        DarkModeUtil.setDarkMode(holder.itemView.context, holder.itemView as ViewGroup, listOf())
    }
}
