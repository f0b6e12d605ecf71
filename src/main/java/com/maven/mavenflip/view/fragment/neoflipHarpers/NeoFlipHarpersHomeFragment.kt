/*
 * Builds a home screen from the app's read-only datasource. The first publication's newest issue
 * becomes a large cover with open, favorite, download and share actions, its next issues form a
 * horizontal row, and each other publication gets an inflated row of its own. Up to three news
 * items come from a NewsViewModel. onCreateView binds the widgets once through setObjects, then
 * setup fills and wires them, and it runs again whenever a sticky EventUpdatedCompleted arrives
 * while the fragment is resumed. Download progress events reach either the cover widgets or the
 * row item last handed to setDownloadStatus, and favorite and download taps write through the
 * datasource and the PdfController before redrawing icons.
 */
package com.maven.mavenflip.view.fragment.neoflipHarpers

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.toColorInt
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.facebook.FacebookSdk
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfController
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.events.EventUpdatedCompleted
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Publish
import com.maven.mavenflip.model.neoflipND.Favorite
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersMainActivity
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersHorizontalAdapter
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersListNewsAdapter
import com.maven.mavenflip.viewmodel.NewsViewModel
import com.maven.mavenflip.model.neoflipHarpers.News

import java.util.Date
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Widget fields are nullable because they are bound in onCreateView and cleared in onDestroy, and
 * setup reaches each one through a safe call.
 */
class NeoFlipHarpersHomeFragment : Fragment() {
    private var recyclerNews: RecyclerView? = null
    private var recyclerLastEditions: RecyclerView? = null
    private var txtHomeLastEdition: TextView? = null
    private var txtHomeLastEditionTitleMagazine: TextView? = null
    private var txtHomeLastEditionTitleEdition: TextView? = null
    private var txtHomeLastEditionTitleEditionNumber: TextView? = null
    private var txtLastEditionMagazineDescription: TextView? = null
    private var btnOpen: Button? = null
    private var imgCover: ImageView? = null
    private var txtSeeMoreNews: TextView? = null
    private var txtSeeMore: TextView? = null
    private var layoutMain: ViewGroup? = null
    private var imgCoverOptions: ImageButton? = null
    private var layoutOptions: ViewGroup? = null
    private var progressBar: ViewGroup? = null
    /**
     * The main cover issue: the first entry of the first publication's issue list. The cover's
     * click handlers read it when they run, so a later setup that replaces it redirects the
     * existing listeners. It stays null while that list is empty.
     */
    private var modelCover: Issue? = null
    private var imgFavorite: ImageView? = null
    private var imgShare: ImageView? = null
    private var imgDownload: ImageView? = null
    private var layoutDownload: ViewGroup? = null
    private var progressDownload: CircularProgressIndicator? = null
    /**
     * imgTemp, layoutTemp, progressTemp and adapterTemp describe the single row item whose
     * download was started most recently. setDownloadStatus overwrites them, so progress events
     * for an earlier row item no longer reach any widget.
     */
    private var imgTemp: ImageView? = null
    private var layoutTemp: ViewGroup? = null
    private var progressTemp: CircularProgressIndicator? = null
    private var adapterTemp: NeoFlipHarpersHorizontalAdapter? = null
    private var frameImage: ViewGroup? = null
    private var frameText: ViewGroup? = null

    /**
     * Divider lines from the per-publication rows, rebuilt by each setup so that setDarkMode can
     * restyle them.
     */
    private var listLine: ArrayList<View>? = null

    /**
     * Binds the cover and list widgets from the inflated layout. The *Temp fields are not set
     * here; they come from row callbacks.
     */
    private fun setObjects(view: View) {
        txtHomeLastEdition = view.findViewById(R.id.txtLastEdition)
        txtHomeLastEditionTitleMagazine = view.findViewById(R.id.txtLastEditionTitleMagazine)
        txtHomeLastEditionTitleEdition = view.findViewById(R.id.txtLastEditionTitleEdition)
        txtHomeLastEditionTitleEditionNumber =
            view.findViewById(R.id.txtLastEditionTitleEditionNumber)
        txtLastEditionMagazineDescription = view.findViewById(R.id.txtLastEditionMagazineDescription)
        btnOpen = view.findViewById(R.id.btnOpen)
        recyclerLastEditions = view.findViewById(R.id.recyclerLastEditions)
        recyclerNews = view.findViewById(R.id.recyclerNews)
        layoutMain = view.findViewById(R.id.layoutMain)
        imgCoverOptions = view.findViewById(R.id.imgOptions)
        layoutOptions = view.findViewById(R.id.layoutOptions)
        txtSeeMore = view.findViewById(R.id.txtSeeMore)
        imgCover = view.findViewById(R.id.imgCover)
        txtSeeMoreNews = view.findViewById(R.id.txtSeeMoreNews)
        progressBar = view.findViewById(R.id.progressBar)
        imgFavorite = view.findViewById(R.id.imgFavorite)
        imgShare = view.findViewById(R.id.imgShare)
        imgDownload = view.findViewById(R.id.imgDownload)
        layoutDownload = view.findViewById(R.id.layoutDownload)
        progressDownload = view.findViewById(R.id.progress)
        frameText = view.findViewById(R.id.frameText)
        frameImage = view.findViewById(R.id.frameImage)
    }

    /**
     * Releases the widget references. The views are not touched afterwards; the next onCreateView
     * binds them again.
     */
    override fun onDestroy() {
        super.onDestroy()
        frameImage = null //Frame da imagem
        txtSeeMore = null //Texto Ver mais do recycler último edições
        layoutOptions = null //Layout das opções de download, add favoritos e compartilhar
        imgCoverOptions = null //Imagem das opções download, add favoritos e compartilhar
        layoutMain = null //Layout onde é inserido os views dinamico conforme as publicações
        recyclerLastEditions = null //Recycler último edições
        recyclerNews = null //Recycler últimas noticias
        txtHomeLastEdition = null //Lanças última edição - Titulo
        txtHomeLastEditionTitleMagazine = null //Lanças última edição - Nome da revista
        txtHomeLastEditionTitleEdition = null //Lanças última edição - mês / ano
        txtHomeLastEditionTitleEditionNumber = null //Lanças última edição - número da edição
        txtLastEditionMagazineDescription = null //Lanças última edição - Descrição da revista
        btnOpen = null //Lanças última edição - botão leia agora!
        imgCover = null //Lanças última edição - Image da capa da edição
        txtSeeMoreNews = null //Ver mais noticias
        progressBar = null //Progressbar da tela
        imgFavorite = null //Imagem de Favoritos Issue
        imgShare = null //Imagem de Compartilhar Issue
        imgDownload = null //Imagem de Download Issue
        layoutDownload = null
        progressDownload = null
        frameText = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_neo_flip_harpers_home, container, false)
        // Widgets are bound before returning, so setup in onViewCreated finds them already
        // assigned.
        setObjects(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setup runs before setDarkMode because setDarkMode reads modelCover and the listLine
        // entries that setup creates.
        setup()
        setDarkMode()
    }

    override fun onPause() {
        super.onPause()
        // Unregistering on pause means download and update events are only handled while the
        // fragment is in the foreground.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        // Registering for sticky events delivers the last posted ones immediately. A stored
        // EventUpdatedCompleted can therefore run setup again right after onViewCreated, and
        // removeDynamicViews keeps that from duplicating the publication rows.
        EventBus.getDefault().register(this)
        super.onResume()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(data: EventUpdatedCompleted) {
        // setup observes with viewLifecycleOwner and fills view widgets, which needs a live view;
        // without one the event is ignored.
        if (view != null) {
            setup()
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(data: EventDownloadUpdated?) {
        if (data == null) return
        // At 100 percent the matching widget switches to the remove-edition state. Any other value
        // only moves a progress indicator. The cover is checked first, so an issue shown both as
        // the cover and in a row updates only the cover.
        if (data.percent == 100) {
            if (modelCover != null && data.ed == modelCover!!.ed) {
                // setDownload rereads the stored issue, and it swaps in the remove icon only once
                // the datasource reports status 100.
                setDownload(data.ed)
                return
            } else if (progressTemp != null && progressTemp!!.tag as String == data.ed) {
                imgTemp?.visibility = View.VISIBLE
                imgTemp?.setImageDrawable(
                    ContextCompat.getDrawable(
                        requireContext(), R.drawable.ic_neoflip_harpers_remove_edition
                    )
                )
                layoutTemp?.visibility = View.GONE
                val app = requireActivity().applicationContext as MavenFlipApp
                // The adapter gets a fresh download list so it can tell which issues are now
                // stored locally.
                adapterTemp?.lstDownload = app.datasourceReadonly.allIssueDownloads
            }
        } else {
            if (modelCover != null && data.ed == modelCover!!.ed) {
                // Example: an event with percent 42 for the cover's ed sets the cover indicator to
                // 42 and returns.
                progressDownload?.progress = data.percent
                return
            } else if (progressTemp != null && progressTemp!!.tag != null && progressTemp!!.tag as String == data.ed) {
                progressTemp!!.progress = data.percent
            }
        }
    }

    /**
     * Rebuilds every data-driven part of the screen. The progress overlay stays up until the news
     * request answers, whether or not any issues exist.
     */
    private fun setup() {
        val app = requireActivity().applicationContext as MavenFlipApp
        val lstPublish: MutableList<Publish> = app.datasourceReadonly.allPublish
        // The first publication is treated as the main one. An empty publication list makes this
        // index throw.
        val readerPublish = lstPublish[0]
        progressBar?.let {
            it.visibility = View.VISIBLE
            it.bringToFront()
        }

        // The main publication's issues for the cover and the first row (every other publication
        // has its own row below). Everything up to the news request runs only when this list is
        // non-empty.
        val lstIssue: MutableList<Issue> = app.datasourceReadonly.getAllIssue(readerPublish.cd)
        if (lstIssue.isNotEmpty()) {
            // The newest issue (index 0) becomes the cover, and later in this block it is removed
            // from lstIssue so the row below starts at the next one.
            modelCover = lstIssue[0]
            imgCover?.let {
                it.setOnClickListener {
                    // Logged-out readers may open only issues whose access type matches the free
                    // value; any other issue sends them to the login screen.
                    if (!app.isLogin && !isFree(modelCover!!)) {
                        openLogin()
                    } else {
                        NeoFlipHarpersEditionActivity.openEdition(
                            requireContext(),
                            readerPublish.cd, modelCover!!.ed, null
                        )
                    }
                }
                // Glide loads the cover URL as a bitmap into the cover view.
                Glide.with(requireContext()).asBitmap().load(modelCover!!.capaedicao).into(it)
            }

            txtHomeLastEdition?.let {
                it.text = modelCover!!.titulo
            }

            txtHomeLastEditionTitleMagazine?.let {
                it.text = if (readerPublish.titulo != null) readerPublish.titulo else ""
            }

            txtHomeLastEditionTitleEdition?.let {
                it.text = DateUtil.formatMonthExtendedYear(Date(modelCover!!.data))
            }

            txtHomeLastEditionTitleEditionNumber?.let {
                it.text = "N°: " + modelCover!!.numero
            }

            txtLastEditionMagazineDescription?.let {
                it.text = readerPublish.sobre
            }

            // The options button toggles the favorite, share and download panel. If the cover is
            // already downloading, it also shows the cancel/progress layout in place of the
            // download icon.
            imgCoverOptions?.let {
                it.setOnClickListener {
                    layoutOptions?.let {
                        it.visibility =
                            if (it.visibility == View.GONE) View.VISIBLE else View.GONE
                    }
                    val downloaderController =
                        (requireContext().applicationContext as MavenFlipApp).downloaderController as PdfController
                    if (downloaderController.isDownloading(modelCover!!.ed)) {
                        layoutDownload?.visibility = View.VISIBLE
                        imgDownload?.visibility = View.GONE
                    }
                }
            }

            // Sets the cover's favorite icon once from the stored state and installs a tap handler
            // that flips that state.
            imgFavorite?.let { imageView ->
                imageView.setOnClickListener {
                    val issueLocal = app.datasourceReadonly.getIssueByEd(modelCover!!.ed)

                    val publish =
                        app.datasourceReadonly.getPublish(issueLocal.idPublish!!)
                    val isFavorite =
                        app.datasourceReadonly.isFavorite(publish.cd, issueLocal.ed)
                    // isFavorite is the state before the tap. A favorite is deleted and anything
                    // else inserted, and the icon then shows the new state.
                    if (isFavorite) {
                        app.datasourceReadonly.deleteFavorite(publish.cd, issueLocal.ed, -1)
                    } else {
                        app.datasourceReadonly.insertFavorite(
                            publish.cd, issueLocal.ed, -1,
                            issueLocal.capaedicao, issueLocal.data, issueLocal.titulo
                        )
                    }
                    // Example: a tap on a non-favorite inserts it, then shows the selected icon
                    // tinted; a tap on a favorite shows the plain star.
                    val drawable =
                        ContextCompat.getDrawable(requireContext(), if (isFavorite) R.drawable.ic_neoflip_nd_star
                        else R.drawable.ic_neoflip_nd_favorite_selected)
                    if (!isFavorite) {
                        DrawableCompat.setTint(drawable!!, "#c1c334".toColorInt())
                    }
                    imageView.setImageDrawable(drawable)
                }

                // The initial icon follows the same mapping as the tap handler: favorite gives the
                // tinted selected icon, otherwise the star.
                val issueLocal = app.datasourceReadonly.getIssueByEd(modelCover!!.ed)

                val publish = app.datasourceReadonly.getPublish(issueLocal.idPublish!!)
                val isFavorite = app.datasourceReadonly.isFavorite(publish.cd, issueLocal.ed)
                val drawable =
                    ContextCompat.getDrawable(requireContext(),if (!isFavorite) R.drawable.ic_neoflip_nd_star else
                        R.drawable.ic_neoflip_nd_favorite_selected)
                if (isFavorite) {
                    DrawableCompat.setTint(drawable!!, "#c1c334".toColorInt())
                }
                imageView.setImageDrawable(drawable)
            }

            // Tapping the open panel itself hides it.
            layoutOptions?.setOnClickListener {
                if (it.visibility == View.VISIBLE) it.visibility = View.GONE
            }

            // The progress layout doubles as a cancel button: it stops the cover's download by
            // dbId and brings back the download icon.
            layoutDownload?.setOnClickListener {
                val downloaderController =
                    (requireContext().applicationContext as MavenFlipApp).downloaderController as PdfController
                downloaderController.cancelDownloadIssue(modelCover!!.dbId)
                layoutDownload?.visibility = View.GONE
                imgDownload?.visibility = View.VISIBLE

                setDownload(modelCover!!.ed)
            }

            // setDownload runs once here so the icon reflects whether the cover is already stored,
            // and again after each tap.
            imgDownload?.let { imageView ->
                setDownload(modelCover!!.ed)
                imageView.setOnClickListener {
                    val downloaderController =
                        (requireContext().applicationContext as MavenFlipApp).downloaderController as PdfController
                    val issueLocal = app.datasourceReadonly.getIssueByEd(modelCover!!.ed)
                    // Status 100 means the issue is stored, so the tap asks to delete it. No
                    // adapter is passed, so no row list is refreshed. Otherwise the issue is
                    // queued and the progress layout starts at 0; later progress arrives through
                    // onEvent.
                    if (issueLocal.downloadStatus == 100) {
                        deleteEdition(issueLocal, imageView, null)
                    } else {
                        layoutDownload?.visibility = View.VISIBLE
                        progressDownload?.progress = 0
                        downloaderController.addIssueForDownload(modelCover!!.dbId)
                        imageView.visibility = View.GONE
                    }
                    setDownload(modelCover!!.ed)
                }
            }

            imgShare?.let {
                it.setOnClickListener {
                    // The share text is the otherMsg string, a space, and the issue's share link,
                    // offered through the system chooser.
                    val linkshare = modelCover!!.linkshare
                    val sendIntent: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        type = "text/plain"
                        putExtra(
                            Intent.EXTRA_TEXT,
                            resources.getString(R.string.otherMsg) + " " + linkshare
                        )
                    }
                    val shareIntent = Intent.createChooser(sendIntent, "Share using generico")
                    startActivity(shareIntent)
                    layoutOptions?.visibility = View.GONE
                }
            }

            txtSeeMore?.setOnClickListener {
                // The main row passes an empty cd to the edition list, while the other rows pass
                // their publication's cd.
                showSeeMore("")
            }

            txtSeeMoreNews?.setOnClickListener {
                showSeeMoreNews()
            }

            btnOpen?.setOnClickListener {
                if (!app.isLogin && !isFree(modelCover!!)) {
                    openLogin()
                } else {
                    NeoFlipHarpersEditionActivity.openEdition(
                        requireContext(),
                        readerPublish.cd,
                        modelCover!!.ed,
                        null
                    )
                }
            }

            // Removes the cover from this list, which is the list the datasource returned.
            // Example: 10 issues give a cover plus 9 remaining; the row previews 6 and the
            // see-more link stays because 9 is at least 7. With 7 issues, 6 remain, all shown, and
            // the link is hidden.
            lstIssue.removeAt(0)
            val end = if (lstIssue.size > 6) 6 else lstIssue.size
            val lstIssuePreview =
                lstIssue.subList(0, end)
            // Favorites and downloads are read once here and handed to the adapter, which uses
            // them to draw each item's icons.
            val favorites: MutableList<Favorite> =
                app.datasourceReadonly.getFavorites(true)

            val downloads: MutableList<Issue> = app.datasourceReadonly.allIssueDownloads

            if (lstIssue.size < 7) {
                txtSeeMore?.visibility = View.GONE
            }

            recyclerLastEditions?.let {
                // Callbacks in order: item click, favorite toggle, download/delete,
                // start-of-download tracking, cancel, and a last callback that does nothing.
                val adapter = NeoFlipHarpersHorizontalAdapter(
                    ArrayList(lstIssuePreview),
                    favorites,
                    downloads,
                    { issue ->
                        val idPublish = app.datasourceReadonly.getIssueByEd(issue.ed).idPublish
                        val cd = app.datasourceReadonly.getPublish(idPublish!!).cd
                        if (!app.isLogin && !isFree(issue)) {
                            openLogin()
                        } else {
                            goToEdition(cd, issue.ed)
                        }
                    }, mainRowFavoriteHandler(app, this),
                    mainRowDownloadHandler(app, this),
                    { issue, img, layout, progress ->
                        recyclerLastEditions?.let {
                            it.adapter?.let { recyclerAdapter ->
                                setDownloadStatus(
                                    issue,
                                    img,
                                    layout,
                                    progress,
                                    recyclerAdapter as NeoFlipHarpersHorizontalAdapter
                                )
                            }
                        }
                    },
                    { issue, img, layout ->
                        cancelDownload(issue, img, layout)
                    }, { },
                )
                it.adapter = adapter
            }

            recyclerLastEditions?.let {
                it.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
            }
        }

        // The news list is requested with argument 1 and observed with the view's lifecycle, so
        // updates stop once the view is destroyed.
        ViewModelProvider.AndroidViewModelFactory
            .getInstance(requireActivity().application).create(NewsViewModel::class.java)
            .getListNews(1)
            .observe(viewLifecycleOwner) {
                var lstNews: List<News>? = it
                it?.let { data ->
                    if (data.size > 2)
                        lstNews =
                            data.subList(0, 3)
                    val adapter = NeoFlipHarpersListNewsAdapter(ArrayList(lstNews!!), newsClickHandler(this))
                    recyclerNews?.let {
                        it.adapter = adapter
                        it.layoutManager = LinearLayoutManager(requireContext())
                    }
                }
                // The overlay is hidden on every delivery, including a null list.
                progressBar?.visibility = View.GONE
            }

        // One favorites list and one downloads list are shared by all the publication rows built
        // below.
        val favoritesXEdition: MutableList<Favorite> =
            app.datasourceReadonly.getFavorites(true)

        val downloadsEdition: MutableList<Issue> = app.datasourceReadonly.allIssueDownloads

        // The inflater comes from the Facebook SDK's application context rather than from the
        // fragment, so the SDK is started first (a no-op once it is). Views are inflated with a
        // null parent, so their root layout params are not applied.
        FacebookSdk.sdkInitialize(requireContext().applicationContext)
        val inflaterEdition = FacebookSdk.getApplicationContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Earlier publication rows are removed first, so a repeated setup rebuilds them instead of
        // adding a second set.
        removeDynamicViews()
        listLine = ArrayList()
        for (index in lstPublish.indices) {
            // Index 0 is the main publication, already shown as the cover and first row, so only
            // the others get an inflated row.
            if (index > 0) {
                val view: View =
                    inflaterEdition.inflate(R.layout.view_neoflip_harpers_home_editions, null)
                val txtTitleLastedEditions = view.findViewById<TextView>(R.id.txtTitleLastedEditions)
                val recyclerLastEditionsEdition = view.findViewById<RecyclerView>(R.id.recyclerLastEditions)
                val txtSeeMoreEdition = view.findViewById<TextView>(R.id.txtSeeMore)
                val lineLastEdition = view.findViewById<View>(R.id.viewLine)
                val publish = lstPublish[index]
                val allIssue = app.datasourceReadonly.getAllIssue(publish.cd)
                // The divider is kept so setDarkMode can restyle it later.
                listLine?.let { it.add(lineLastEdition) }
                txtTitleLastedEditions.text = publish.titulo
                txtSeeMoreEdition?.let {
                    // The publication cd rides on the view tag, and the click reads it back to
                    // open that publication's edition list.
                    it.tag = publish.cd
                    it.setOnClickListener { view ->
                        showSeeMore(view.tag as String)
                    }
                }

                // These rows keep their newest issue. Example: 9 issues preview the first 6 and
                // keep see-more; 6 issues show all 6 and hide it, because fewer than 7 exist.
                val end = if (allIssue.size > 5) 6 else allIssue.size
                val lstIssuePreviewEdition =
                    allIssue.subList(0, end)
                if (allIssue.size < 7 && txtSeeMoreEdition != null) {
                    txtSeeMoreEdition.visibility = View.GONE
                }

                recyclerLastEditionsEdition?.let {
                    val adapter = NeoFlipHarpersHorizontalAdapter(
                        ArrayList(lstIssuePreviewEdition),
                        favoritesXEdition,
                        downloadsEdition,
                        {
                            // The same login rule as the cover, opening the issue with this row's
                            // publication cd.
                            if (!app.isLogin && !isFree(it)) {
                                openLogin()
                            } else {
                                goToEdition(publish.cd, it.ed)
                            }
                        }, rowFavoriteHandler(app, publish, recyclerLastEditionsEdition),
                        rowDownloadHandler(app, this, recyclerLastEditionsEdition),
                        { issue, img, layout, progress ->
                            (it.adapter as NeoFlipHarpersHorizontalAdapter).let {
                                setDownloadStatus(
                                    issue,
                                    img,
                                    layout,
                                    progress,
                                    it
                                )
                            }
                        }, { issue, img, layout ->
                            cancelDownload(
                                issue,
                                img,
                                layout
                            )
                        }, { }
                    )
                    it.adapter = adapter
                    it.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
                }
                // Tag 1 marks the per-publication views that removeDynamicViews clears
                view.tag = 1
                layoutMain?.addView(view)

            }

        }
        (requireActivity() as NeoFlipHarpersMainActivity).setDarkMode()
    }

    /**
     * Favorite callback for the main row. The adapter passes whether the issue was a favorite
     * before the tap, so a non-favorite is inserted and a favorite deleted; it only writes when
     * the stored state agrees. After a write it also sets the big cover's favorite icon if that
     * view exists and the issue is the cover's.
     */
    private fun mainRowFavoriteHandler(app: MavenFlipApp, fragment: NeoFlipHarpersHomeFragment)
    : (Issue, Boolean) -> Unit = { item: Issue, wasFavorite: Boolean ->
        val issueLocal = app.datasourceReadonly.getIssueByEd(item.ed)
        val publish = app.datasourceReadonly.getPublish(
            issueLocal.idPublish!!
        )
        if (!wasFavorite) {
            if (!app.datasourceReadonly
                    .isFavorite(
                        publish.cd,
                        item.ed
                    )
            ) {
                app.datasourceReadonly
                    .insertFavorite(
                        publish.cd,
                        item.ed,
                        -1,
                        item
                            .capaedicao,
                        item.data,
                        item.titulo
                    )
                // The large cover icon changes only when the tapped row item is the current cover
                // issue.
                if (fragment.imgFavorite != null && item.ed == modelCover?.ed) {
                    fragment.imgFavorite!!
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                fragment
                                    .requireContext(),
                                R.drawable.ic_neoflip_nd_favorite_selected
                            )
                        )
                }
            }
        } else {
            // Deletes only if the datasource still lists it as a favorite, so a stale wasFavorite
            // flag does not remove anything.
            if (app.datasourceReadonly.isFavorite(
                    publish.cd,
                    item.ed
                )
            ) {
                app.datasourceReadonly
                    .deleteFavorite(
                        publish.cd,
                        item.ed,
                        -1
                    )
                if (fragment.imgFavorite != null && item.ed == modelCover?.ed) {
                    fragment.imgFavorite!!
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                fragment
                                    .requireContext(),
                                R.drawable.ic_neoflip_nd_star
                            )
                        )
                }
            }
        }
    }

    /**
     * Download callback for the main row. A stored issue (status 100) goes through the delete
     * dialog, which refreshes the main row's adapter. Any other issue is queued by dbId, and the
     * icon is swapped for the progress layout.
     */
    private fun mainRowDownloadHandler(app: MavenFlipApp, fragment: NeoFlipHarpersHomeFragment)
    : (Issue, ImageView, ViewGroup) -> Unit = { item: Issue, img: ImageView, layout: ViewGroup ->
        val issue = app.datasourceReadonly.getIssueByEd(item.ed)
        if (issue.downloadStatus == 100) {
            fragment.deleteEdition(
                issue,
                img,
                fragment.recyclerLastEditions?.adapter as NeoFlipHarpersHorizontalAdapter?
            )
        } else {
            val downloaderController = app.downloaderController as PdfController
            layout.visibility = View.VISIBLE
            img.visibility = View.GONE
            downloaderController.addIssueForDownload(item.dbId)
        }
    }

    /**
     * Every news tap ignores the item and opens the full news list.
     */
    private fun newsClickHandler(fragment: NeoFlipHarpersHomeFragment): (News) -> Unit = {
        fragment.showSeeMoreNews()
    }

    /**
     * Same as mainRowDownloadHandler, except removal refreshes the given publication row's adapter
     * instead of the main row's.
     */
    private fun rowDownloadHandler(app: MavenFlipApp, fragment: NeoFlipHarpersHomeFragment, recyclerLastEditionsEdition: RecyclerView): (Issue, ImageView, ViewGroup) -> Unit {
        return { item: Issue, img: ImageView, layout: ViewGroup ->
            val issue = app.datasourceReadonly.getIssueByEd(item.ed)
            if (issue.downloadStatus == 100) {
                fragment.deleteEdition(
                    issue,
                    img,
                    recyclerLastEditionsEdition.adapter as NeoFlipHarpersHorizontalAdapter?
                )
            } else {
                val downloaderController = app.downloaderController as PdfController
                layout.visibility = View.VISIBLE
                img.visibility = View.GONE
                downloaderController.addIssueForDownload(item.dbId)
            }
        }
    }

    /**
     * Favorite callback for another publication's row, keyed by that publication's cd. As in
     * mainRowFavoriteHandler, wasFavorite is the state before the tap: a non-favorite is
     * inserted, a favorite deleted. The whole row is redrawn after every call, even when nothing
     * changed.
     */
    private fun rowFavoriteHandler(app: MavenFlipApp, publish: Publish, recyclerLastEditionsEdition: RecyclerView): (Issue, Boolean) -> Unit {
        return { item: Issue, wasFavorite: Boolean ->
            if (!wasFavorite) {
                if (!app.datasourceReadonly.isFavorite(publish.cd, item.ed)) {
                    app.datasourceReadonly.insertFavorite(
                        publish.cd,
                        item.ed,
                        -1,
                        item.capaedicao,
                        item.data,
                        item.titulo
                    )
                }
            } else if (app.datasourceReadonly.isFavorite(publish.cd, item.ed)) {
                app.datasourceReadonly.deleteFavorite(publish.cd, item.ed, -1)
            }
            recyclerLastEditionsEdition.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Restyles divider lines and the cover text frame. With no issues loaded there is no
     * modelCover, and the frame follows dark mode.
     */
    fun setDarkMode() {
        // Each collected divider line gets the current mode's style.
        listLine?.forEach {
            DarkModeUtil.setDarkModeLine(requireContext(), it)
        }
        frameText?.let {
            val app = requireActivity().application as MavenFlipApp
            val publish = modelCover?.let { cover -> app.datasourceReadonly.getPublish(cover.idPublish!!) }
            // Publications with a background flag use their own background and font colors for the
            // cover text frame. The rest get the default dark-mode styling on a transparent
            // background.
            if (publish?.isBackgroundIssue == true) {
                if (!publish.backgroundIssueColor.isNullOrEmpty()) {
                    try {
                        // Both colors are parsed before anything is applied, so an unparsable
                        // value is logged and the frame is left as it was.
                        val colorBackground = Color.parseColor(publish.backgroundIssueColor)
                        val colorBackgroundFont = Color.parseColor(publish.backgroundIssueFontColor)
                        it.background = ColorDrawable(colorBackground)
                        txtHomeLastEdition?.let {
                            it.setTextColor(colorBackgroundFont)
                            val params = it.layoutParams as ViewGroup.MarginLayoutParams
                            // The title margins are set in pixels, because MarginLayoutParams
                            // holds pixel values.
                            params.leftMargin = 12
                            params.rightMargin = 5
                        }
                        imgCoverOptions?.let {
                            // The drawable is mutated before tinting, so the tint does not carry
                            // over to other users of the same drawable.
                            DrawableCompat.setTint(it.drawable.mutate(), colorBackgroundFont)
                        }
                    } catch (e: Exception) {
                        Log.e("Harpers", "COLORS ISSUE COM PROBLEMAS")
                    }
                }
            } else {
                DarkModeUtil.setDarkMode(requireContext(), it, emptyList())
                DarkModeUtil.setDarkMode(requireContext(), listOf(imgCoverOptions))
                it.background = ColorDrawable(
                    ContextCompat.getColor(requireContext(), android.R.color.transparent)
                )
            }
        }
        frameImage?.let {
            // The image frame gets a 1-pixel rounded border, with one stroke color in dark mode
            // and another otherwise.
            val colorInt = if (DarkModeUtil.isDarkMode(requireContext())) {
                Color.parseColor("#4E4E4E")
            } else {
                Color.parseColor("#B6B6B6")
            }
            val gd = GradientDrawable()
            gd.cornerRadius = 6f
            gd.setStroke(1, colorInt)
            it.background = gd
        }
    }

    /**
     * Cancels a row item's download through the PdfController by dbId and puts the download icon
     * back in place of the cancel layout.
     */
    private fun cancelDownload(issue: Issue, img: ImageView, layoutButtonCancel: ViewGroup) {
        val downloaderController =
            (requireActivity().application as MavenFlipApp).downloaderController as PdfController
        downloaderController.cancelDownloadIssue(
            issue.dbId
        )

        layoutButtonCancel.visibility = View.GONE
        img.visibility = View.VISIBLE
        img.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_harpers_download))
    }

    private fun setDownloadStatus(
        issue: Issue,
        img: ImageView,
        layoutButtonCancel: ViewGroup,
        progress: CircularProgressIndicator,
        adapter: NeoFlipHarpersHorizontalAdapter
    ) {
        // Records this row item as the target of later progress events, replacing any earlier one.
        progressTemp = progress
        imgTemp = img
        layoutTemp = layoutButtonCancel
        adapterTemp = adapter

        // The ed tag is what onEvent compares against an event's ed to find this indicator.
        progress.tag = issue.ed

        progressTemp?.progress = 0

        imgTemp?.visibility = View.GONE

        layoutTemp?.visibility = View.VISIBLE
    }

    /**
     * Walks the children from last to first, so each removal leaves the indexes of the children
     * still to be checked unchanged.
     */
    private fun removeDynamicViews() {
        layoutMain?.let {
            val count = it.childCount
            for (i in count - 1 downTo 0) {
                val child = it.getChildAt(i)
                // Only views tagged 1 by setup are removed; the static children of layoutMain
                // stay.
                if (child.tag != null && child.tag == 1) {
                    it.removeViewAt(i)
                }
            }
        }
    }

    /**
     * Asks for confirmation, and the dialog can't be dismissed without choosing. On yes, the issue
     * is deleted by dbId, the image shows the download icon, and the given adapter, when not null,
     * gets a fresh download list.
     */
    fun deleteEdition(issue: Issue, img: ImageView, adapter: NeoFlipHarpersHorizontalAdapter?) {
        AlertDialog.Builder(requireContext())
            .setTitle("Edição")
            .setMessage("Deseja remover a edição?")
            .setPositiveButton("Sim") { _: DialogInterface, _: Int ->
                val app = requireActivity().application as MavenFlipApp
                app.deleteIssue(issue.dbId)
                // setDownload rereads the issue with this ed and sets the cover's download icon
                // from that issue's stored status.
                setDownload(issue.ed)
                img.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_harpers_download))
                adapter?.let {
                    it.lstDownload = app.datasourceReadonly.allIssueDownloads
                }
            }
            .setNegativeButton("Não, vou manter") { _, _ ->
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Redraws the cover's download icon from the stored status of the issue with this ed. At 100
     * it shows the remove icon and hides the progress layout; otherwise it shows the download icon
     * and leaves visibility as it is.
     */
    private fun setDownload(ed: String) {
        imgDownload?.let {
            val app = requireActivity().applicationContext as MavenFlipApp
            val issue = app.datasourceReadonly.getIssueByEd(ed)
            issue?.let { edition ->
                if (edition.downloadStatus == 100) {
                    it.visibility = View.VISIBLE
                    it.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_harpers_remove_edition))
                    layoutDownload?.visibility = View.GONE
                } else {
                    it.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_harpers_download))
                }
            }
        }
    }

    private fun showSeeMore(cd: String) {
        val mainActivity = requireActivity() as NeoFlipHarpersMainActivity
        val newFragment = NeoFlipHarpersListEditionFragment()
        val args = Bundle()
        // The list fragment gets the publication code under the key "cd".
        args.putSerializable("cd", cd)
        newFragment.arguments = args
        mainActivity.showFragment(newFragment)
        mainActivity.setNavigationBack()
    }

    private fun showSeeMoreNews() {
        val mainActivity = requireActivity() as NeoFlipHarpersMainActivity
        val newFragment = NeoFlipHarpersListNewsFragment()
        val args = Bundle()
        // The news list fragment is opened with its "clear" argument set to true.
        args.putBoolean("clear", true)
        newFragment.arguments = args
        mainActivity.showFragment(newFragment)
        mainActivity.setNavigationBack()
    }

    /**
     * Opens the reader for the issue with publication cd and edition ed, passing null as the last
     * argument.
     */
    fun goToEdition(cd: String, ed: String) {
        NeoFlipHarpersEditionActivity.openEdition(requireContext(), cd, ed, null)
    }

    fun openLogin() {
            val intent = Intent(context, NeoFlipLoginActivity::class.java)
            // FLAG_ACTIVITY_CLEAR_TOP lets an existing login activity in the task be reused, with
            // the activities above it cleared.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
    }

    fun isFree(issue: Issue): Boolean {
        // The access value is lowercased with the default locale before comparing, so this only
        // matches if the type_access_free string is stored in lowercase.
        return issue.acesso.lowercase(Locale.getDefault()) == getString(R.string.type_access_free)
    }
}
