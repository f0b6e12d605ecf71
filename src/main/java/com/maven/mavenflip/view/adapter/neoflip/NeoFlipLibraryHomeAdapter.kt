/*
 * Shows library events as a vertical list in which each row holds a title, an optional "see all"
 * link and a horizontal strip of editions. Binding a row asks fncLoadEventChild for that event's
 * LiveData and observes it with the given LifecycleOwner. Each emission rebuilds the strip's
 * NeoFlipHarpersHorizontalAdapter and forwards its favorite, download, status, cancel and recycle
 * callbacks unchanged to the functions this adapter was built with. The Context is captured when
 * holders are created, so binding relies on onCreateViewHolder having run first.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflipND.Favorite
import com.maven.mavenflip.model.neoflipND.LibraryEventEditionItem
import com.maven.mavenflip.model.neoflipND.LibraryEventItem
import com.maven.mavenflip.model.util.NeoFlipLibraryHomeAdapterChildItem
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersHorizontalAdapter

class NeoFlipLibraryHomeAdapter(
    var lstLibraryEvent: List<LibraryEventItem>,
    private val lifecycle: LifecycleOwner,
    private val lstFavorite: List<Favorite>,
    private val lstDownload: List<Issue>,
    private val fncClickFavorite: (Issue, Boolean) -> Unit,
    private val fncLoadEventChild: (Int) -> LiveData<NeoFlipLibraryHomeAdapterChildItem>,
    private val fncClickSeeAll: (LibraryEventItem) -> Unit,
    private val fncClickChild: (LibraryEventEditionItem) -> Unit,
    private val fncClickDownload: (Issue) -> Unit,
    private val fncDownloadStatus: (Issue, ImageView, ViewGroup, CircularProgressIndicator) -> Unit,
    private val fncDownloadCancel: (Issue, ImageView, ViewGroup) -> Unit,
    private val fncRecycled: (CircularProgressIndicator) -> Unit,
) : RecyclerView.Adapter<NeoFlipLibraryHomeHolder>() {

    /**
     * Set in onCreateViewHolder; while it is still null, onBindViewHolder leaves the row unbound.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipLibraryHomeHolder {

        // The ND layout is the default, and the neoFlip boolean resource switches to the other
        // layout. Both must provide the views the holder looks up.
        var idLayout = R.layout.it_neoflip_nd_library_main

        if (parent.context.resources.getBoolean(R.bool.neoFlip)) {
            idLayout = R.layout.it_neoflip_library_main
        }

        val view = LayoutInflater.from(parent.context).inflate(idLayout, parent, false)
        context = parent.context
        return NeoFlipLibraryHomeHolder(view)
    }

    override fun onBindViewHolder(holder: NeoFlipLibraryHomeHolder, position: Int) {
        val item = lstLibraryEvent[position]
        val context = this.context

        if (context != null) {
            holder.txtTitle.text = item.name

            // The holder keeps its row's data in its tag; a new bind stops the earlier row's
            // observer, so a recycled holder receives only the data of the row it shows.
            val rowData = fncLoadEventChild.invoke(item.id)
            (holder.itemView.tag as LiveData<*>?)?.removeObservers(lifecycle)
            holder.itemView.tag = rowData
            // Runs on every emission, so a row whose data changes gets a fresh strip adapter each
            // time instead of an update to the old one.
            rowData.observe(lifecycle) {
                val listData = it.listData
                // The strip works on Issue objects, while the click below needs the matching
                // LibraryEventEditionItem. That item is found again in listData through its ed
                // value.
                val lst = LibraryEventEditionItem.convertToIssue(listData)

                val adapter = NeoFlipHarpersHorizontalAdapter(
                    ArrayList(lst),
                    lstFavorite,
                    lstDownload,
                    { issue ->
                        val itemFound = listData.first { it.ed == issue.ed }
                        fncClickChild.invoke(itemFound)
                    },
                    { issue, isFavorite ->
                        fncClickFavorite.invoke(issue, isFavorite)
                    },
                    { issue, _, _ ->
                        fncClickDownload.invoke(issue)
                    },
                    { issue, img, layout, progress ->
                        fncDownloadStatus.invoke(issue, img, layout, progress)
                    },
                    { issue, img, layout ->
                        fncDownloadCancel.invoke(issue, img, layout)
                    },
                    { progress ->
                        fncRecycled.invoke(progress)
                    }
                )

                // The layout manager is replaced along with the adapter, so the strip's scroll
                // position starts over on each emission.
                holder.recycler.adapter = adapter
                holder.recycler.layoutManager =
                    LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)


                if (it.showSeeMore) {
                    holder.txtSeeAll.visibility = View.VISIBLE
                    // The position is stored on the view and read when the user clicks. The click
                    // therefore looks up lstLibraryEvent as it is at that moment, and that list is
                    // a public var that can be replaced.
                    holder.txtSeeAll.tag = position
                    holder.txtSeeAll.setOnClickListener {
                        fncClickSeeAll.invoke(lstLibraryEvent[it.tag as Int])
                    }
                } else {
                    // GONE also removes the link's space, so rows without more items lay out
                    // without it.
                    holder.txtSeeAll.visibility = View.GONE
                }


                // Only frameText and frameImage are passed here, which limits the dark-mode
                // treatment to those ids within the row.
                DarkModeUtil.setDarkMode(
                    context,
                    holder.itemView as ViewGroup,
                    listOf(
                        R.id.frameText,
                        R.id.frameImage,
                    ),
                )

            }
        }
    }

    override fun getItemCount(): Int {
        return lstLibraryEvent.size
    }
}
