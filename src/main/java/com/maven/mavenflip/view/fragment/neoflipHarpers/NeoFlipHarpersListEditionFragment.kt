/*
 * Shows a grid of issues for the publication code passed in the "cd" argument, or for every issue
 * when that code is empty. It shows the first 8 issues and appends 8 more each time the
 * NestedScrollView reaches its bottom. Adapter callbacks open an edition or the login screen,
 * toggle favorites, and start or cancel downloads. The views of the most recently started download
 * are kept in fields, so download events from EventBus can update that row's progress and swap its
 * icon when it finishes. The subscription to those events is active only between onResume and
 * onPause.
 */
package com.maven.mavenflip.view.fragment.neoflipHarpers

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.progressindicator.CircularProgressIndicator
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfController
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersMainActivity
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersListEditionAdapter

import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NeoFlipHarpersListEditionFragment : Fragment() {
    private var txtTitle: TextView? = null
    private var recycler: RecyclerView? = null
    private var scrollMain: NestedScrollView? = null

    /**
     * issuesFull is every issue for the code, issuesGrid is the slice handed to the adapter, and
     * index is how many issues are shown, which is also the end of that slice.
     */
    private var issuesGrid: ArrayList<Issue> = arrayListOf()
    private var issuesFull: List<Issue> = emptyList()
    private var index: Int = 0

    /**
     * These hold only the row of the latest download started; starting another download replaces
     * them, so the earlier row gets no further progress updates.
     */
    private var progressTemp: CircularProgressIndicator? = null
    private var layoutTemp: ViewGroup? = null
    private var imgTemp: ImageView? = null

    override fun onDestroy() {
        super.onDestroy()
        recycler = null
        txtTitle = null
        scrollMain = null
    }

    /**
     * Sticky delivery means the last posted EventDownloadUpdated arrives again at registration in
     * onResume. MAIN mode lets the handler touch views directly.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventDownloadUpdated?) {
        if (event != null) {
            if (event.percent == 100) {
                // A finished download is applied only when its ed matches the tag set in
                // setDownloadStatus. The row then shows the remove icon and hides the progress
                // layout.
                if (progressTemp != null && progressTemp?.tag as String == event.ed) {
                    imgTemp?.visibility = View.VISIBLE
                    imgTemp?.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.ic_neoflip_harpers_remove_edition
                        )
                    )
                    layoutTemp?.visibility = View.GONE
                    // Gives the adapter a fresh downloads list read from the datasource.
                    recycler?.let {
                        (it.adapter as NeoFlipHarpersListEditionAdapter).lstDownload =
                            (requireActivity().application as MavenFlipApp).datasourceReadonly.allIssueDownloads
                    }
                }
            } else {
                // Partial progress is likewise applied only to the indicator tagged with the same
                // ed.
                if (progressTemp != null && progressTemp?.tag != null && progressTemp?.tag as String == event.ed) {
                    progressTemp?.setProgress(event.percent)
                }
            }
        }
    }

    /**
     * Rebuilds with reopen = true, which keeps index, so the grid still shows as many issues as
     * before.
     */
    fun setDarkMode() {
        setup(true)
    }

    override fun onResume() {
        super.onResume()
        // Registration here is paired with unregistration in onPause, so events are handled only
        // while the fragment is resumed.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(
            R.layout.fragment_neo_flip_harpers_list_edition, container, false
        )
        setObjects(view)
        return view
    }

    private fun setObjects(view: View?) {
        recycler = view?.findViewById(R.id.recyclerEditions)
        txtTitle = view?.findViewById(R.id.txtTitle)
        scrollMain = view?.findViewById(R.id.scrollMain)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    /**
     * Does nothing when the "cd" argument is absent. An empty code loads all issues and sets a
     * fixed title.
     */
    private fun setup(reopen: Boolean = false) {
        val cd: String? = arguments?.getString("cd")
        cd?.let { code ->
            val app = requireActivity().applicationContext as MavenFlipApp
            issuesFull = if (code.isNotEmpty()) {
                app.datasourceReadonly.getAllIssue(code)
            } else {
                app.datasourceReadonly.getAllIssue()
            }

            // On reopen the grid is rebuilt up to the current index. For example, with 20 issues
            // after two loadMore calls, index is 20 and all 20 are shown again.
            issuesGrid = if (reopen) {
                ArrayList(issuesFull.subList(0, index))
            } else {
                // More than 7 means at least 8, so 8 are taken. With 5 issues all 5 are shown and
                // index becomes 5. With none, index keeps its previous value.
                val newIssues = if (issuesFull.size > 7) {
                    ArrayList(issuesFull.subList(0, 8))
                } else {
                    ArrayList(issuesFull)
                }
                if (newIssues.size > 0) {
                    index = newIssues.size
                }
                newIssues
            }
            val listDownloads = app.datasourceReadonly.allIssueDownloads
            val listFavorites = app.datasourceReadonly.getFavorites(true)
            recycler?.let { rv ->
                rv.adapter = NeoFlipHarpersListEditionAdapter(
                    issuesGrid, listFavorites, listDownloads, { issue ->
                        val idPublish = app.datasourceReadonly.getIssueByEd(issue.ed).idPublish
                        val cd = app.datasourceReadonly.getPublish(idPublish!!).cd
                        // A user who is not logged in can open only free issues. Any other issue
                        // sends them to login.
                        if (!app.isLogin && !isFree(issue)) {
                            openLogin()
                        } else {
                            NeoFlipHarpersEditionActivity.openEdition(requireContext(), cd!!, issue.ed, null)
                        }
                    }, { issue: Issue, isFavorite: Boolean ->
                        val idPublish = app.datasourceReadonly.getIssueByEd(issue.ed).idPublish
                        val cd = app.datasourceReadonly.getPublish(idPublish!!).cd
                        val adapter = (rv.adapter as NeoFlipHarpersListEditionAdapter)
                        if (!isFavorite) {
                            app.datasourceReadonly.insertFavorite(
                                cd, issue.ed, -1, issue.capaedicao, issue.data, issue.titulo
                            )
                        } else {
                            app.datasourceReadonly.deleteFavorite(cd, issue.ed, -1)
                        }
                        adapter.lstFavorite = app.datasourceReadonly.getFavorites(true)
                        true
                    }, downloadHandler(app, this, rv), { issue, imgDownload, layoutDownload, progress ->
                        setDownloadStatus(issue, imgDownload, layoutDownload, progress)
                    }, { issue, imgDownload, layoutDownload ->
                        cancelDownload(issue, imgDownload, layoutDownload)
                    }, recycledHandler
                )
                // Tablets get 4 columns and phones 2.
                val gridCount = if (DeviceUtil.isTablet(context)) 4 else 2
                rv.layoutManager = GridLayoutManager(requireContext(), gridCount)
                // View.setOnScrollChangeListener requires API 23. Below that, no listener is set
                // and only the first page is ever shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Load the next page once the scroll reaches the bottom
                    scrollMain?.setOnScrollChangeListener(View.OnScrollChangeListener { v, _, scrollY, _, _ ->
                        v.tag = 0
                        val nsv = v as ViewGroup
                        // diff is the largest scroll offset possible, so scrollY equal to it means
                        // the bottom has been reached.
                        val diff = (nsv.getChildAt(0).measuredHeight - v.measuredHeight)
                        // The tag works as a re-entry guard: it is set to 1 while loadMore runs,
                        // so a scroll callback fired during the append is ignored. The listener's
                        // first line resets it to 0 on every callback.
                        if (scrollY == diff && nsv.tag == 0) {
                            nsv.tag = 1
                            loadMore()
                            nsv.tag = 0
                        }
                    })
                }
            }
            txtTitle?.let { tv ->
                if (code.isNotEmpty()) {
                    tv.text = app.datasourceReadonly.getPublishByCd(code).titulo
                } else {
                    tv.text = "Todas as Edições"
                }
            }
            (requireActivity() as NeoFlipHarpersMainActivity).setDarkMode()
        }
    }

    /**
     * Appends the next 8 issues, clamped to the list size. For example, with 20 issues and index
     * 8, init is 8, index becomes 16, and issues 8 to 15 are added. The next call adds 16 to 19
     * and sets index to 20. After that, calls do nothing.
     */
    private fun loadMore() {
        if (index < issuesFull.size) {
            val init = index
            index += 8
            if (index >= issuesFull.size) {
                index = issuesFull.size
            }
            val newIssues = issuesFull.subList(init, index)
            recycler?.let { rv ->
                (rv.adapter as NeoFlipHarpersListEditionAdapter).lstIssue.addAll(newIssues)
                rv.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Cancels the download by the issue's dbId and resets the row to its download icon with the
     * progress layout hidden.
     */
    private fun cancelDownload(issue: Issue, imgDownload: ImageView, layoutDownload: ViewGroup) {
        ((requireActivity().application as MavenFlipApp).downloaderController as PdfController).cancelDownloadIssue(
            issue.dbId
        )
        layoutDownload.visibility = View.GONE
        imgDownload.visibility = View.VISIBLE
        imgDownload.setImageDrawable(
            ContextCompat.getDrawable(
                requireContext(), R.drawable.ic_neoflip_harpers_download
            )
        )
    }

    /**
     * Remembers this row's views for onEvent. It tags the indicator with issue.ed, since that tag
     * is how events are matched to the row, then shows the progress layout at 0.
     */
    private fun setDownloadStatus(
        issue: Issue,
        imgDownload: ImageView,
        layoutDownload: ViewGroup,
        progress: CircularProgressIndicator?
    ) {
        progressTemp = progress
        imgTemp = imgDownload
        layoutTemp = layoutDownload
        progressTemp?.tag = issue.ed
        progressTemp?.progress = 0
        imgTemp?.visibility = View.GONE
        layoutTemp?.visibility = View.VISIBLE
    }

    internal fun openLogin() {
        val intent = Intent(context, NeoFlipLoginActivity::class.java)
        // CLEAR_TOP reuses an existing login activity in the task, removing any activities above
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    internal fun isFree(issue: Issue): Boolean {
        // Free access is an exact match between the lowercased acesso value and the
        // type_access_free string.
        return issue.acesso.lowercase(Locale.getDefault()) == getString(R.string.type_access_free)
    }
}
