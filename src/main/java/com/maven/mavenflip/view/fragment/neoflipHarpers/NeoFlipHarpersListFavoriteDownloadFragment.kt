/*
 * Lets the user switch between favourite and downloaded editions; either switch stores the choice,
 * repaints the two buttons and rebuilds the grid through load. load reads both lists from
 * datasourceReadonly and gives them to a new adapter, along with callbacks that open an edition,
 * toggle a favourite, queue, remove or cancel a download, and follow a started download. Download
 * progress arrives as sticky EventDownloadUpdated events, received only between onResume and
 * onPause and applied to the single indicator in progressTemp. The view fields exist only between
 * onCreateView and onDestroyView, so each use goes through a null check.
 */
package com.maven.mavenflip.view.fragment.neoflipHarpers

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.progressindicator.CircularProgressIndicator
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfController
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersListEditionAdapter

import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The user's editions: the favourites or the downloads, chosen by the two buttons on top, in the
 * editions grid with its options. Works in any host (the drawer screen and the bottom-bar screen
 * both show it): it opens only activities and its own dialogs.
 */
class NeoFlipHarpersListFavoriteDownloadFragment : Fragment() {
    /**
     * These are the views of the current layout; they are null before onCreateView and after
     * onDestroyView.
     */
    private var btnFavorites: Button? = null
    private var btnDownloads: Button? = null
    private var txtMessage: TextView? = null
    private var recycler: RecyclerView? = null
    /**
     * False shows the favourites and true the downloads; as a fragment field it outlives the view,
     * so onViewCreated restores the last choice.
     */
    private var showDownloads = false

    /** The one download started here, followed by the events of its ed. */
    private var progressTemp: CircularProgressIndicator? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_neo_flip_harpers_list_favorite_download, container, false)
        btnFavorites = view.findViewById(R.id.btnFavorites)
        btnDownloads = view.findViewById(R.id.btnDownloads)
        txtMessage = view.findViewById(R.id.txtMessage)
        recycler = view.findViewById(R.id.recyclerEditions)
        // Each button only sets the list choice; show does the repainting and the reload.
        btnFavorites?.setOnClickListener { show(false) }
        btnDownloads?.setOnClickListener { show(true) }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        btnFavorites = null
        btnDownloads = null
        txtMessage = null
        recycler = null
        // Clearing progressTemp too keeps onEvent from writing into an indicator of a view that is
        // gone.
        progressTemp = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The grid has 4 columns on a tablet and 2 otherwise; it is set before show, which fills
        // it through load.
        recycler?.layoutManager = GridLayoutManager(requireContext(), if (DeviceUtil.isTablet(context)) 4 else 2)
        setDarkMode()
        show(showDownloads)
    }

    /** Registered while in front; the lists are read again, as a download may have ended meanwhile. */
    override fun onResume() {
        super.onResume()
        // Because the subscriber is sticky, registering hands it the last posted
        // EventDownloadUpdated at once; onEvent ignores it unless it matches progressTemp.
        EventBus.getDefault().register(this)
        load()
    }

    override fun onPause() {
        super.onPause()
        // This pairs with the register in onResume, so no event is handled while the fragment is
        // not in front.
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventDownloadUpdated) {
        // Only the download started from this screen is followed; with none, every event is
        // ignored.
        val progress = progressTemp ?: return
        // The tag holds the ed set when the download started, so events of other editions change
        // nothing; with tag 120, an event for ed 121 is skipped.
        if (progress.tag != event.ed) return
        progress.progress = event.percent
        // At 100 the indicator is released and the grid rebuilt, so the edition shows as
        // downloaded and joins the downloads list.
        if (event.percent == 100) {
            progressTemp = null
            load()
        }
    }

    /**
     * This does nothing when the fragment has no view, since view is then null.
     */
    fun setDarkMode() {
        (view as ViewGroup?)?.let {
            DarkModeUtil.setDarkMode(requireContext(), it, listOf(R.id.frameText, R.id.frameImage))
        }
    }

    /** The chosen list's button is filled, the other follows the theme. */
    fun statusButtons() {
        // Unchosen buttons get white text in dark mode and the dark toolbar colour otherwise.
        val tint = if (DarkModeUtil.isDarkMode(requireContext())) Color.WHITE
        else ContextCompat.getColor(requireContext(), R.color.neoFlipHarpersToolbarDark)
        val highlight = ContextCompat.getColor(requireContext(), R.color.neoFlipHighlight)
        // Each button is paired with whether it is chosen, so only one is filled; with
        // showDownloads false, Favorites gets the highlight fill and white text, and Downloads a
        // transparent fill and the tint.
        listOf(btnFavorites to !showDownloads, btnDownloads to showDownloads).forEach { (button, chosen) ->
            button?.setBackgroundColor(if (chosen) highlight else Color.TRANSPARENT)
            button?.setTextColor(if (chosen) Color.WHITE else tint)
        }
    }

    private fun show(downloads: Boolean) {
        // The choice is stored first, because load reads showDownloads to pick the list.
        showDownloads = downloads
        statusButtons()
        load()
    }

    private fun load() {
        // Without a view there is nothing to fill, so a late call after onDestroyView returns
        // here.
        val rv = recycler ?: return
        val app = requireActivity().application as MavenFlipApp
        val data = app.datasourceReadonly
        val downloads = data.allIssueDownloads
        val favorites = data.getFavorites(true)
        // Favourites are looked up as stored editions by ed; a favourite with no stored edition is
        // dropped, so the grid may show fewer items than there are favourites.
        val issues = if (showDownloads) downloads else favorites.mapNotNull { data.getIssueByEd(it.ed) }
        // The message shows only when the chosen list is empty, with the text for that list.
        txtMessage?.visibility = if (issues.isEmpty()) View.VISIBLE else View.GONE
        txtMessage?.setText(if (showDownloads) R.string.harpers_no_downloads else R.string.harpers_no_favorites)
        // A new adapter is built on every load instead of updating the old one, so any change is
        // shown by calling load again.
        rv.adapter = NeoFlipHarpersListEditionAdapter(ArrayList(issues), favorites, downloads, { issue ->
            if (!app.isLogin && !isFree(issue)) {
                startActivity(Intent(context, NeoFlipLoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            } else {
                NeoFlipHarpersEditionActivity.openEdition(requireContext(), issue.cd, issue.ed, null)
            }
        }, { issue, isFavorite ->
            // The state before the tap: a favourite leaves the favourites, another one joins them.
            if (isFavorite) data.deleteFavorite(issue.cd, issue.ed, -1)
            else data.insertFavorite(issue.cd, issue.ed, -1, issue.capaedicao, issue.data, issue.titulo)
            // The reload makes a removed favourite leave the favourites grid at once.
            load()
            true
        }, { issue, img, _ -> download(app, issue, img) }, { issue, img, layout, progress ->
            progress.tag = issue.ed
            progress.progress = 0
            progressTemp = progress
            img.visibility = View.GONE
            layout.visibility = View.VISIBLE
        }, { issue, img, layout ->
            (app.downloaderController as PdfController).cancelDownloadIssue(issue.dbId)
            layout.visibility = View.GONE
            img.visibility = View.VISIBLE
        }, { })
    }

    /** A downloaded edition is removed after the user confirms; another one is queued. */
    private fun download(app: MavenFlipApp, issue: Issue, img: ImageView): Boolean {
        // A status of 100 is a finished download, so the tap offers removal instead of a new
        // download.
        if (issue.downloadStatus == 100) {
            AlertDialog.Builder(requireContext())
                .setTitle("Edição")
                .setMessage("Deseja remover a edição?")
                .setPositiveButton("Sim") { _, _ ->
                    app.deleteIssue(issue.dbId)
                    // The reload drops the removed edition from the downloads grid.
                    load()
                }
                .setNegativeButton("Não, vou manter") { _, _ -> }
                .setCancelable(false)
                .show()
        } else {
            (app.downloaderController as PdfController).addIssueForDownload(issue.dbId)
        }
        // True is returned on both paths, even while the dialog is still open.
        return true
    }

    /**
     * Only the edition's access is lowercased, so the free access string in resources matches only
     * if it is written in lower case.
     */
    private fun isFree(issue: Issue): Boolean =
        issue.acesso.lowercase(Locale.getDefault()) == getString(R.string.type_access_free)
}
