/*
 * Builds and refreshes the home screen: the first publication's cover edition with open,
 * favourite, download and share buttons, a strip of its other editions, its book index, YouTube
 * and Spotify lists, recent news, a special-editions section, and one editions strip for each
 * further publication. setup reads everything from the application's read-only data source and
 * view models, and runs again on each EventUpdatedCompleted. Download progress arrives as EventBus
 * events, matched by edition code either to the cover (modelCover) or to the single list row last
 * passed to setDownloadStatus. Views are bound in onCreateView, used from onViewCreated on, and
 * cleared in onDestroy.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfController
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.events.EventUpdatedCompleted
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflipND.Favorite
import com.maven.mavenflip.model.neoflipND.LibraryEventEditionItem
import com.maven.mavenflip.model.neoflipND.LibraryEventItem
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.TranslatorUtil
import com.maven.mavenflip.util.eventservice.EventService
import com.maven.mavenflip.util.eventservice.event.EventChangeLanguage
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipHomeBookAdapter
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipSpotifyAdapter
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipYoutubeAdapter
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersHorizontalAdapter
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersListNewsAdapter
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersListNewsFragment
import com.maven.mavenflip.viewmodel.IssueViewModel
import com.maven.mavenflip.viewmodel.LibraryViewModel
import com.maven.mavenflip.viewmodel.NeoFlipMediaViewModel
import com.maven.mavenflip.viewmodel.NewsViewModel

import io.reactivex.rxjava3.disposables.Disposable

import java.util.Date
import java.util.Locale

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NeoFlipHomeFragment : Fragment() {

    /**
     * Every view reference below is nullable. setObjects fills it from the inflated layout and
     * onDestroy sets it back to null, so each use goes through a safe call or a null check.
     */
    private var txtNoNews: TextView? = null
    private var txtSeeMore: TextView? = null
    private var layoutMain: ViewGroup? = null
    private var recyclerLastEditions: RecyclerView? = null
    private var recyclerNews: RecyclerView? = null
    private var txtHomeLastEditionTitleMagazine: TextView? = null
    private var txtHomeLastEditionTitleEdition: TextView? = null
    private var txtHomeLastEditionTitleEditionNumber: TextView? = null
    private var txtLastEditionMagazineDescription: TextView? = null
    private var btnOpen: Button? = null
    private var imgCover: ImageView? = null
    private var txtSeeMoreNews: TextView? = null
    private var progressBar: ViewGroup? = null
    private var layoutDownload: ViewGroup? = null
    private var progressDownload: CircularProgressIndicator? = null
    private var layoutBook: ViewGroup? = null
    private var txtTitleBook: TextView? = null
    private var recyclerBook: RecyclerView? = null
    private var viewLineBook: View? = null
    /**
     * Shown only when the special-events list is copied without error and is not empty. Otherwise
     * it is set to GONE.
     */
    internal var layoutSpecialEditions: ViewGroup? = null
    private var txtTitleSpecialEditions: TextView? = null
    internal var txtSeeMoreSpecialEditions: TextView? = null
    internal var recyclerSpecialEditions: RecyclerView? = null
    private var viewLineSpecialEditions: View? = null
    /**
     * Separator lines that setDarkMode recolours. It is rebuilt on each setup call and holds
     * viewLineBook (when bound) plus the divider of every added publication block. It stays null
     * until the first setup.
     */
    private var listLine: ArrayList<View>? = null
    private var btnCoverDownload: ImageButton? = null
    private var btnCoverFavorite: ImageButton? = null
    private var btnCoverShare: ImageButton? = null
    private var layoutYoutube: ViewGroup? = null
    private var txtTitleYoutube: TextView? = null
    private var txtSeeMoreYoutube: TextView? = null
    private var recyclerYoutube: RecyclerView? = null
    private var imgYoutube: ImageView? = null
    private var layoutSpotify: ViewGroup? = null
    private var txtTitleSpotify: TextView? = null
    private var txtSeeMoreSpotify: TextView? = null
    private var recyclerSpotify: RecyclerView? = null

    private var progressInner: ProgressBar? = null


    private var txtMessage: TextView? = null


    private var imgDownloadCancel: ImageView? = null

    /**
     * Binds each field to its id in the inflated layout. findViewById returns null for an id that
     * is not in the layout, and the safe calls elsewhere tolerate that.
     */
    private fun setObjects(view: View) {
        txtHomeLastEditionTitleMagazine = view.findViewById(R.id.txtLastEditionTitleMagazine)
        txtHomeLastEditionTitleEdition = view.findViewById(R.id.txtLastEditionTitleEdition)
        txtHomeLastEditionTitleEditionNumber =
                view.findViewById(R.id.txtLastEditionTitleEditionNumber)
        txtLastEditionMagazineDescription =
                view.findViewById(R.id.txtLastEditionMagazineDescription)
        btnOpen = view.findViewById(R.id.btnOpen)
        recyclerLastEditions = view.findViewById(R.id.recyclerLastEditions)
        recyclerNews = view.findViewById(R.id.recyclerNews)
        layoutMain = view.findViewById(R.id.layoutMain)
        txtSeeMore = view.findViewById(R.id.txtSeeMore)
        imgCover = view.findViewById(R.id.imgCover)
        txtSeeMoreNews = view.findViewById(R.id.txtSeeMoreNews)
        progressBar = view.findViewById(R.id.progressBar)
        layoutDownload = view.findViewById(R.id.layoutDownload)
        progressDownload = view.findViewById(R.id.progress)
        layoutBook = view.findViewById(R.id.layoutBook)
        txtTitleBook = view.findViewById(R.id.txtTitleBook)
        recyclerBook = view.findViewById(R.id.recyclerBook)
        viewLineBook = view.findViewById(R.id.viewLineBook)
        layoutSpecialEditions = view.findViewById(R.id.layoutSpecialEditions)
        txtTitleSpecialEditions = view.findViewById(R.id.txtTitleSpecialEditions)
        txtSeeMoreSpecialEditions = view.findViewById(R.id.txtSeeMoreSpecialEditions)
        recyclerSpecialEditions = view.findViewById(R.id.recyclerSpecialEditions)
        viewLineSpecialEditions = view.findViewById(R.id.viewLineSpecialEditions)
        txtNoNews = view.findViewById(R.id.txtNoNews)
        btnCoverDownload = view.findViewById(R.id.btnCoverDownload)
        btnCoverFavorite = view.findViewById(R.id.btnCoverFavorite)
        btnCoverShare = view.findViewById(R.id.btnCoverShare)
        imgDownloadCancel = view.findViewById(R.id.imgDownloadCancel)
        layoutYoutube = view.findViewById(R.id.layoutYoutube)
        txtTitleYoutube = view.findViewById(R.id.txtTitleYoutube)
        txtSeeMoreYoutube = view.findViewById(R.id.txtSeeMoreYoutube)
        recyclerYoutube = view.findViewById(R.id.recyclerYoutube)
        imgYoutube = view.findViewById(R.id.imgYoutube)
        layoutSpotify = view.findViewById(R.id.layoutSpotify)
        txtTitleSpotify = view.findViewById(R.id.txtTitleSpotify)
        txtSeeMoreSpotify = view.findViewById(R.id.txtSeeMoreSpotify)
        recyclerSpotify = view.findViewById(R.id.recyclerSpotify)
        progressInner = view.findViewById(R.id.progressInner)
        txtMessage = view.findViewById(R.id.txtMessage)
    }

    /**
     * Disposes the language subscription made by setup, so the news list is no longer notified,
     * then drops every view reference held by the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()

        languageSubscription?.dispose()
        txtNoNews = null
        txtSeeMore = null
        layoutMain = null
        recyclerLastEditions = null
        recyclerNews = null
        txtHomeLastEditionTitleMagazine = null
        txtHomeLastEditionTitleEdition = null
        txtHomeLastEditionTitleEditionNumber = null
        txtLastEditionMagazineDescription = null
        btnOpen = null
        imgCover = null
        txtSeeMoreNews = null
        progressBar = null
        layoutDownload = null
        progressDownload = null
        layoutBook = null
        txtTitleBook = null
        recyclerBook = null
        viewLineBook = null
        layoutSpecialEditions = null
        txtTitleSpecialEditions = null
        txtSeeMoreSpecialEditions = null
        recyclerSpecialEditions = null
        viewLineSpecialEditions = null
        btnCoverDownload = null
        btnCoverFavorite = null
        btnCoverShare = null
        imgDownloadCancel = null
        layoutYoutube = null
        txtTitleYoutube = null
        txtSeeMoreYoutube = null
        recyclerYoutube = null
        imgYoutube = null
        layoutSpotify = null
        txtTitleSpotify = null
        txtSeeMoreSpotify = null
        recyclerSpotify = null
        progressInner = null
        txtMessage = null
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment returns this view and the FragmentManager
        // adds it to the container itself.
        val v = inflater.inflate(R.layout.fragment_neo_flip_home, container, false)
        setObjects(v)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both calls read the publication list at index 0, so they need at least one publication.
        // An empty list throws IndexOutOfBoundsException.
        setup()
        showSpecialEditions()
    }

    override fun onPause() {
        super.onPause()

        // Events are handled only between onResume and onPause. Both handlers are sticky, so on
        // the next register EventBus delivers the last posted event of each type again.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {

        EventBus.getDefault().register(this)

        // The cast requires the host to be NeoFlipMainActivity. Any other host throws
        // ClassCastException here.
        val act = requireActivity() as NeoFlipMainActivity
        act.hideShowRightButtons(true)
        act.setBottomLineToolbar(true)

        super.onResume()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventUpdatedCompleted?) {
        // Skips the rebuild when the fragment has no view, because setup writes to the bound views
        // and observes with viewLifecycleOwner.
        if (view != null)
            setup()
    }

    /**
     * The one list row currently followed for download progress, stored by setDownloadStatus. Each
     * later call replaces all four, so only the row whose download started last gets updates. The
     * progress view's tag holds that row's edition code.
     */
    private var adapterTemp: NeoFlipHarpersHorizontalAdapter? = null
    private var progressTemp: CircularProgressIndicator? = null
    private var imgTemp: ImageView? = null
    private var layoutTemp: ViewGroup? = null

    /**
     * Routes a progress event by edition code, checking the cover first and returning when it
     * matches, so a cover match never reaches the row branch. At 100 the cover is refreshed via
     * setDownload, or the followed row shows the remove icon, hides its progress and gets a fresh
     * download list. Below 100 only the progress value changes. Example: percent 40 for the
     * cover's ed sets progressDownload to 40.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventDownloadUpdated?) {
        if (event != null) {
            if (event.percent == 100) {
                if (modelCover != null) {
                    if (event.ed == modelCover!!.ed) {
                        setDownload(event.ed)
                        return
                    }
                }

                if (progressTemp != null) {
                    if (progressTemp!!.tag as String == event.ed) {
                        imgTemp?.visibility = View.VISIBLE
                        imgTemp?.setImageDrawable(
                                ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_harpers_remove_edition)
                        )

                        layoutTemp?.visibility = View.GONE

                        val application =
                                requireActivity().applicationContext as MavenFlipApp
                        if (adapterTemp != null) {
                            // The list is read after completion, so the adapter is given a
                            // download list that includes the finished edition.
                            val lstDownload =
                                    application.datasourceReadonly.allIssueDownloads
                            adapterTemp?.lstDownload = lstDownload
                        }
                    }
                }
            } else {
                if (modelCover != null) {
                    if (event.ed == modelCover!!.ed) {
                        // Without a bound cover progress view the event is dropped, not passed on
                        // to the row branch.
                        val progress = progressDownload ?: return
                        progress.progress = event.percent
                        return
                    }
                }

                if (progressTemp != null) {
                    // Checks the tag for null first. It is null until setDownloadStatus has stored
                    // an edition code on this view.
                    if (progressTemp!!.tag != null) {
                        if (progressTemp!!.tag as String == event.ed)
                            progressTemp!!.progress = event.percent
                    }
                }
            }
        }
    }

    /**
     * The cover issue: the first entry of getAllIssue for the first publication. It is set in
     * setup only when that list is non-empty. The cover click handlers read it with !! and are
     * installed only after it is set; the event handlers and setDarkMode check it for null.
     */
    var modelCover: Issue? = null

    /**
     * The cd passed in is used when opening editions and keeping favourites. Every callback reads
     * the adapter from the recycler when it runs.
     */
    internal fun createBlock(recycler: RecyclerView, arrayList: ArrayList<Issue>, cd: String) {
        // Favourites and downloads are read once, so the adapter starts from a snapshot. Later
        // download changes reach it only where code assigns its lstDownload, as in onEvent and
        // deleteEdition.
        val application = requireActivity().applicationContext as MavenFlipApp
        val lstFavorites: List<Favorite> =
                application.datasourceReadonly.getFavorites(true)
        val lstDownloads = application.datasourceReadonly.allIssueDownloads
        recycler.adapter =
                NeoFlipHarpersHorizontalAdapter(
                        arrayList,
                        lstFavorites,
                        lstDownloads,
                        { issue: Issue ->
                            val application = requireActivity().application as MavenFlipApp
                            // Opens the edition when the user is logged in or the issue is free.
                            // Otherwise it goes to login with no edition and no page.
                            if (application.isLogin || isFree(issue)) {
                                goToEdition(cd, issue.ed, free = isFree(issue))
                            } else {
                                openLogin(null, null)
                            }
                        },
                        HomeFavoriteToggle(application, application.datasourceReadonly.getPublishByCd(cd), recycler),
                        HomeBlockDownloadClick(application, this, recycler),
                        { issueDownload, imgDownload, layoutDownload, progress ->
                            setDownloadStatus(issueDownload, imgDownload, layoutDownload, progress, recycler.adapter as NeoFlipHarpersHorizontalAdapter)
                        },
                        {
                            issue, imgDownload, layoutDownload ->

                            this.cancelDownload(issue, imgDownload, layoutDownload)
                        },
                        { }
                )
        // Rows scroll horizontally and are not reversed, so they appear in arrayList order.
        recycler.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
    }

    /**
     * Observes the library events of the first publication. A null or empty list hides the section
     * at once. Otherwise the events are copied on Dispatchers.Default, visibility is decided on
     * the main thread, and filling the editions is left to showSpecialEditionsLoop.
     */
    private fun showSpecialEditions() {
        val application = requireActivity().applicationContext as MavenFlipApp
        val lstPublish = application.datasourceReadonly.allPublish
        val cd = lstPublish[0].cd

        // AndroidViewModelFactory.create constructs the view model directly instead of fetching it
        // from a ViewModelStore, so each call yields a new instance.
        val viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application).create(LibraryViewModel::class.java)
        viewModel.getLibraryEvent(cd).observe(viewLifecycleOwner, { lstEvents ->

            if (!lstEvents.isNullOrEmpty())
            {
                var arrayEvents = ArrayList<LibraryEventItem>()

                // Created locked. The loop's end unlocks it, and the main-thread block then takes
                // the lock before choosing visibility.
                val finished = Mutex(true)

                // Starts at -1 because the loop pre-increments. With 3 events, indices 0, 1 and 2
                // are read; then ++i gives 3 and the loop ends.
                var i = -1
                // Any exception while copying sets this, which hides the section even if some
                // events were already copied.
                var error = false

                // Collects the events in background and shows the section once all of them are processed;
                // tied to the view, so leaving the screen stops the special editions' loop.
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
                    while (++i < lstEvents.size) {
                        try {
                            arrayEvents.add(lstEvents[i])
                        } catch (e: Exception) {
                            error = true
                        }
                    }
                    finished.unlock()

                    // Visibility is changed only on the main dispatcher, since views must be
                    // touched from the UI thread.
                    withContext(Dispatchers.Main) {
                        finished.withLock {
                            if (!error && arrayEvents.isNotEmpty())
                                layoutSpecialEditions?.visibility = View.VISIBLE
                            else layoutSpecialEditions?.visibility = View.GONE
                        }
                    }
                    // Fills the section with the events' editions, one event after the other.
                    showSpecialEditionsLoop(Ref.IntRef().apply { element = -1 }, arrayEvents, Ref.BooleanRef(), Mutex(true),
                            Ref.ObjectRef<ArrayList<LibraryEventEditionItem>>().apply { element = ArrayList() }, this@NeoFlipHomeFragment, viewModel, cd)
                }
            }
            else layoutSpecialEditions?.visibility = View.GONE

        })
    }

    /**
     * Replaces the view's background with a rounded rectangle: colorBack fill, a corner radius in
     * pixels and a 1-pixel colorStroke border. setDarkMode uses it with radius 4 for the three
     * cover buttons.
     */
    private fun setBack(view: View, colorBack: Int, colorStroke: Int, corner: Float)
    {
        val shape = GradientDrawable()
        shape.setColor(colorBack)
        shape.cornerRadius = corner
        shape.setStroke(1, colorStroke)

        view.background = shape
    }

    private var languageSubscription: Disposable? = null

    /**
     * Rebuilds the screen from the data source. It can run more than once (from onViewCreated and
     * each EventUpdatedCompleted). Each run replaces the language subscription, removes the blocks
     * it added before, and sets adapters and listeners again rather than adding to them.
     */
    private fun setup() {
        val application = requireActivity().applicationContext as MavenFlipApp
        val lstPublish = application.datasourceReadonly.allPublish

        // The first publication drives the cover, the book, media, news and the main editions
        // strip. Publications from index 1 on get their own blocks further down.
        val publish = lstPublish[0]

        if (TranslatorUtil.isTranslatorNeeded()) {
            // When the translator is ready, the news list is redrawn so its rows can show
            // translated text.
            TranslatorUtil.downloadIfNeeded { result ->
                if (result) {
                    recyclerNews?.adapter?.notifyDataSetChanged()
                }
            }
        }

        // Each setup call replaces the previous subscription, which refreshes the news list when
        // the language changes; the last one is disposed with the fragment.
        val observable = EventService.publisher.filter { x ->  x is EventChangeLanguage  }.map { x -> x as EventChangeLanguage }
        languageSubscription?.dispose()
        languageSubscription = observable.subscribe { x ->
            recyclerNews?.adapter?.notifyDataSetChanged()
        }

        // The loading overlay is hidden only by the news observer further down, whether or not
        // news arrived.
        progressBar?.visibility = View.VISIBLE
        progressBar?.bringToFront()

        val lstIssues = application.datasourceReadonly.getAllIssue(publish.cd)
        // If the first publication has no issues, the cover, book and main strip are skipped and
        // modelCover keeps its previous value.
        if (lstIssues.size > 0) {
            modelCover = lstIssues[0]
            imgCover?.setOnClickListener {
                val application = requireActivity().application as MavenFlipApp
                if (application.isLogin || isFree(modelCover!!)) {
                    goToEdition(publish.cd, modelCover!!.ed, free = isFree(modelCover!!))
                } else
                    openLogin(null, null)
            }

            if ((imgCover != null)) {
                // Glide loads capaedicao as a bitmap into the cover image, with the load tied to
                // this fragment's context.
                Glide.with(requireContext()).asBitmap().load(modelCover!!.capaedicao).into(imgCover!!)
            }

            // Translations arrive in callbacks, so both texts stay empty or old until each
            // response is written.
            if (TranslatorUtil.isTranslatorNeeded()) {
                TranslatorUtil.translate(publish.sobre) { response ->
                    txtLastEditionMagazineDescription?.text = response
                }
                TranslatorUtil.translate(DateUtil.formatMonthExtendedYear(Date(modelCover!!.data))) {
                    txtHomeLastEditionTitleEdition?.text = it
                }
            } else {
                txtLastEditionMagazineDescription?.text = publish.sobre
                txtHomeLastEditionTitleEdition?.text = DateUtil.formatMonthExtendedYear(Date(modelCover!!.data))
            }

            // A null title is shown as an empty string.
            txtHomeLastEditionTitleMagazine?.text = if (publish.titulo != null) publish.titulo else ""
            // Shows the number-symbol resource, a colon and the cover issue's numero.
            txtHomeLastEditionTitleEditionNumber?.text = "${getString(R.string.neoflip_number_symbol)}: ${modelCover!!.numero}"


            // Each tap reads the favourite state fresh from the data source and toggles it. It
            // then picks the icon from the old state: a former favourite gets the plain star, and
            // a new favourite gets the selected icon with a fixed tint.
            btnCoverFavorite?.let { btnFavorite ->
                btnFavorite.setOnClickListener {
                    val issue = application.datasourceReadonly.getIssueByEd(modelCover!!.ed)
                    val publish =
                            application.datasourceReadonly.getPublish(issue.idPublish)
                    val isFavorite =
                            application.datasourceReadonly.isFavorite(publish.cd, issue.ed)
                    if (isFavorite) {
                        application.datasourceReadonly.deleteFavorite(
                                publish.cd,
                                issue.ed,
                                -1
                        )
                    } else {
                        application.datasourceReadonly.insertFavorite(
                                publish.cd,
                                issue.ed,
                                -1,
                                issue.capaedicao,
                                issue.data,
                                issue.titulo
                        )
                    }

                    val drawable = ContextCompat.getDrawable(
                            requireContext(),
                            if (isFavorite) R.drawable.ic_neoflip_nd_star
                            else R.drawable.ic_neoflip_nd_favorite_selected
                    )
                    if (!isFavorite) {
                        DrawableCompat.setTint(drawable!!, Color.parseColor("#c1c334"))
                    }

                    (it as ImageButton).setImageDrawable(drawable)

                }


                // Sets the starting icon from the current state, using the same mapping the tap
                // handler applies after a toggle.
                var issue = application.datasourceReadonly.getIssueByEd(modelCover!!.ed)
                val publishFavorite = application.datasourceReadonly.getPublish(issue.idPublish)
                val isFavorite = application.datasourceReadonly.isFavorite(publishFavorite.cd, issue.ed)

                val drawable = ContextCompat.getDrawable(
                        requireContext(),
                        if (!isFavorite) R.drawable.ic_neoflip_nd_star
                        else R.drawable.ic_neoflip_nd_favorite_selected
                )


                if (isFavorite) {
                    DrawableCompat.setTint(drawable!!, Color.parseColor("#c1c334"))
                }

                btnFavorite.setImageDrawable(drawable)
            }

            // Tapping the progress area cancels the cover download by dbId, swaps the progress for
            // the download button and refreshes its icon.
            layoutDownload?.setOnClickListener {
                (application.downloaderController as PdfController).cancelDownloadIssue(
                        modelCover!!.dbId
                )
                layoutDownload?.visibility = View.GONE
                btnCoverDownload?.visibility = View.VISIBLE

                setDownload(modelCover!!.ed)
            }
            btnCoverDownload?.let { btnDownload ->
                setDownload(modelCover!!.ed)
                btnDownload.setOnClickListener {

                    val downloaderController = application.downloaderController as PdfController
                    val issue = application.datasourceReadonly.getIssueByEd(modelCover!!.ed)

                    // A downloadStatus of 100 counts as downloaded, which opens the delete dialog.
                    // Any other value, for example 40, shows the progress at 0, queues the issue
                    // by dbId and hides the button.
                    if (issue.downloadStatus == 100) {
                        // The adapter is null because the cover does not belong to a list.
                        deleteEdition(issue, btnDownload, null)
                    } else {
                        layoutDownload?.visibility = View.VISIBLE
                        progressDownload?.progress = (0)
                        downloaderController.addIssueForDownload(modelCover!!.dbId)
                        btnDownload.visibility = View.GONE
                    }


                    // Runs after either branch. Right after queueing, the status is below 100, so
                    // the hidden button gets the download icon again.
                    setDownload(modelCover!!.ed)
                }
            }

            btnCoverShare?.let { btnShare ->
                btnShare.setOnClickListener {
                    val linkShare: String = modelCover!!.linkshare

                    // Sends the otherMsg text followed by the issue's share link as plain text
                    // through the system chooser.
                    val share = Intent(Intent.ACTION_SEND)
                    share.type = "text/plain"
                    share.putExtra(
                            Intent.EXTRA_TEXT,
                            "${resources.getString(R.string.otherMsg)} $linkShare"
                    )
                    startActivity(
                            Intent.createChooser(
                                    share,
                                    "Share using generico"
                            )
                    )
                }
            }

            txtSeeMore?.setOnClickListener {
                showSeeMore()
            }

            txtSeeMoreNews?.setOnClickListener {
                showSeeMoreNews()
            }

            btnOpen?.setOnClickListener {

                // Same gate as the cover image: logged in or a free issue opens it, otherwise
                // login opens.
                if (application.isLogin || isFree(modelCover!!))
                    goToEdition(
                            publish.cd,
                            modelCover!!.ed,
                            free = isFree(modelCover!!)
                    )
                else
                    openLogin(null, null)
            }

                        val cd = publish.cd
                        val ed = modelCover!!.ed
                        val viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application).create(
                                IssueViewModel::class.java
                        )
                        // Loads the page data of the cover edition for the book strip. A null
                        // issue leaves the section as it is.
                        viewModel.getPages(cd, ed).observe(viewLifecycleOwner, { issue ->
                            if (issue != null) {

                                // With no indexes the book section is hidden. Otherwise a
                                // horizontal strip is built from the indexes and pages.
                                if (issue.indexes.size > 0) {
                                    val lstIndexes = issue.indexes
                                    val adapter =
                                            NeoFlipHomeBookAdapter(
                                                    lstIndexes,
                                                    issue.pages,
                                                    HomeBookPageClick(application, this, issue, publish)
                                            )
                                    recyclerBook?.adapter = adapter
                                    recyclerBook?.layoutManager =
                                            LinearLayoutManager(
                                                    requireContext(),
                                                    RecyclerView.HORIZONTAL,
                                                    false
                                            )
                                } else layoutBook?.visibility = View.GONE
                            }
                        })

            // Drops the issue already shown as the cover, so the strip holds only the others.
            // Example: 10 issues leave 9, the strip shows 6 and "see more" stays visible because 9
            // is at least 7.
            lstIssues.removeAt(0)
            val lastsEditions = lstIssues.subList(
                    0,
                    (if (lstIssues.size > 6) 6 else lstIssues.size)
            )
            // Example: 7 issues leave 6, all 6 are shown and "see more" is hidden.
            if (lstIssues.size < 7) {
                txtSeeMore?.visibility = View.GONE
            }

            recyclerLastEditions?.let { recycler ->
                createBlock(
                        recycler,
                        ArrayList(lastsEditions),
                        publish.cd
                )
            }
        }

        // Reset on each setup so that separators from removed blocks are not kept.
        listLine = ArrayList()

        val mediaViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application).create(NeoFlipMediaViewModel::class.java)
        mediaViewModel.getMediaList(publish.cd, getString(R.string.neoFlipUrlYoutube)).observe(viewLifecycleOwner, { lstMedia ->

            if (lstMedia == null || lstMedia.isEmpty()) layoutYoutube?.visibility = View.GONE
            else
            {
                // More than 5 videos show the first 5 plus "see more". Example: 8 give 5 rows with
                // the link visible, and exactly 5 give 5 rows with it hidden. The click handler
                // still gets the full list.
                val canShowSeeMore = lstMedia.size > 5
                txtSeeMoreYoutube?.visibility = if (canShowSeeMore) View.VISIBLE else View.GONE
                txtSeeMoreYoutube?.setOnClickListener { openMedia(publish.cd, NeoFlipListMediaFragment.NeoFlipMediaType.Youtube) }

                val adapter = NeoFlipYoutubeAdapter(if (canShowSeeMore) lstMedia.subList(0,5) else lstMedia, HomeYoutubeClick(this, lstMedia))

                recyclerYoutube?.adapter = adapter
                recyclerYoutube?.layoutManager = LinearLayoutManager(requireContext())
            }

        })

        mediaViewModel.getMediaList(publish.cd, getString(R.string.neoFlipUrlSpotify)).observe(viewLifecycleOwner, { lstMedia ->

            if (lstMedia == null || lstMedia.isEmpty()) layoutSpotify?.visibility = View.GONE
            else
            {
                // Same rule as YouTube with a limit of 3. Example: 4 episodes give 3 rows and a
                // visible "see more".
                val canShowSeeMore = lstMedia.size > 3
                txtSeeMoreSpotify?.visibility = if (canShowSeeMore) View.VISIBLE else View.GONE
                txtSeeMoreSpotify?.setOnClickListener {
                    openMedia(publish.cd, NeoFlipListMediaFragment.NeoFlipMediaType.Spotify)
                }

                val adapter = NeoFlipSpotifyAdapter(if (canShowSeeMore) lstMedia.subList(0,3) else lstMedia,
                        HomeSpotifyClick(this),
                        HomeSpotifyShareClick(this))

                recyclerSpotify?.adapter = adapter
                recyclerSpotify?.layoutManager = LinearLayoutManager(requireContext())
            }

        })


                    val newsViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application).create(NewsViewModel::class.java)
                    // Requests the first page of news.
                    val listNews = newsViewModel.getListNews(1)


        listNews.observe(viewLifecycleOwner, { list ->
            if (list != null) {
                var sub = list
                // Lists longer than 2 are cut to their first 3 items. Example: 5 news give 3 rows,
                // and 2 news give 2 rows.
                if (list.size > 2) {
                    sub = list.subList(0, 3)
                }

                val adapter = NeoFlipHarpersListNewsAdapter(ArrayList(sub), HomeNewsClick(this))

                recyclerNews?.adapter = adapter
                recyclerNews?.layoutManager = LinearLayoutManager(requireContext())
                // A non-null empty list also hides the no-news text and leaves an empty list. Only
                // a null list shows it.
                txtNoNews?.visibility = View.GONE
            } else
                txtNoNews?.visibility = View.VISIBLE


            progressBar?.visibility = View.GONE

        })


        // One snapshot of favourites and downloads is shared by every publication block built
        // below.
        val lstFavorites: List<Favorite> = application.datasourceReadonly.getFavorites(true)
        val lstDownloads = application.datasourceReadonly.allIssueDownloads



        // The fragment's inflater carries the screen's theme, which the rows' Material views need
        // (the application context has none).
        val lastsEditionInflater = layoutInflater

        // Removes the blocks added by an earlier setup before new ones are added, so reruns
        // replace the blocks instead of duplicating them.
        removeDynamicViews()

        if (viewLineBook != null)
            // listLine was assigned just above, so the !! cannot fail here.
            listLine!!.add(viewLineBook!!)

        // Adds one block per publication after the first. Example: 3 publications add 2 blocks.
        for (i in 1 until lstPublish.size) {
            val v = lastsEditionInflater.inflate(R.layout.view_neoflip_harpers_home_editions, null)

            val txtTitleLasedEditions =
                    v.findViewById<TextView>(R.id.txtTitleLastedEditions)
            val recyclerLastEditions =
                    v.findViewById<RecyclerView>(R.id.recyclerLastEditions)
            val txtSeeMoreEditions = v.findViewById<TextView>(R.id.txtSeeMore)
            val viewLine = v.findViewById<View>(R.id.viewLine)

            val item = lstPublish[i]
            val lstEdition = application.datasourceReadonly.getAllIssue(item.cd)

            listLine?.add(viewLine)

            txtTitleLasedEditions.text = item.titulo
            txtSeeMoreEditions.tag = item.cd
            txtSeeMoreEditions.setOnClickListener { v: View ->
                showSeeMore()
            }

            // At most 6 editions per block. Example: 8 give 6 with "see more" shown, 6 give 6 with
            // it hidden, and 3 give 3.
            val lastsEditions = lstEdition.subList(
                    0,
                    (if (lstEdition.size > 5) 6 else lstEdition.size)
            )
            if (lstEdition.size < 7) {
                txtSeeMoreEditions.visibility = View.GONE
            }

            recyclerLastEditions.adapter =
                    NeoFlipHarpersHorizontalAdapter(
                            ArrayList(lastsEditions),
                            lstFavorites,
                            lstDownloads,
                            { issue ->
                                if (application.isLogin || isFree(issue)) {
                                    goToEdition(item.cd, issue.ed, free = isFree(issue))
                                } else {
                                    openLogin(null, null)
                                }
                            },
                            HomeFavoriteToggle(application, item, recyclerLastEditions),
                            HomePublicationDownloadClick(application, this, recyclerLastEditions),
                            {
                                issueDownload, imgDownload, layoutDownload, progress ->

                                setDownloadStatus(issueDownload, imgDownload, layoutDownload, progress, recyclerLastEditions.adapter as NeoFlipHarpersHorizontalAdapter)
                            },
                            {
                                issue, imgDownload, layoutDownload ->

                                this.cancelDownload(issue, imgDownload, layoutDownload)
                            },
                            { })
            recyclerLastEditions.layoutManager =
                    LinearLayoutManager(
                            requireContext(),
                            RecyclerView.HORIZONTAL,
                            false
                    )

            // Tag 1 marks the block so that removeDynamicViews can find and remove it on the next
            // setup.
            v.tag = 1
            layoutMain?.addView(v)
        }

        val act = requireActivity() as NeoFlipMainActivity
        // Ends by asking the host activity to apply dark mode to the newly built views.
        act.setDarkMode()
    }

    /**
     * Cancels a row's download by dbId and puts the row back in its not-downloaded look: progress
     * hidden and the download icon shown.
     */
    private fun cancelDownload(
            issue: Issue,
            imgDownload: ImageView,
            layoutDownload: ViewGroup
    )
    {
        val application = requireActivity().application as MavenFlipApp
        (application.downloaderController as PdfController).cancelDownloadIssue(
                issue.dbId
        )


        layoutDownload.visibility = View.GONE
        imgDownload.visibility = View.VISIBLE
        imgDownload.setImageDrawable(
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_harpers_download)
        )
    }

    /**
     * Opens the full media list for publication cd and media type as a new screen, with back
     * navigation enabled.
     */
    private fun openMedia(cd: String, mediaType: NeoFlipListMediaFragment.NeoFlipMediaType)
    {
        val act = requireActivity() as NeoFlipMainActivity
        val fragment = NeoFlipListMediaFragment()
        fragment.cd = cd
        fragment.mediaType = mediaType
        act.showFragment(fragment, false)
        act.setNavigationBack()
    }

    /**
     * Recolours the separators, cover border, buttons, download area and loading overlay for the
     * current mode. Views that are not bound are skipped.
     */
    fun setDarkMode() {
        if (listLine != null)
            for (item in listLine!!)
                DarkModeUtil.setDarkModeLine(requireContext(), item)

        val darkMode = DarkModeUtil.isDarkMode(requireContext())

        if (imgCover != null)
            imgCover!!.background =
                    ContextCompat.getDrawable(
                            requireContext(),
                            if (darkMode) R.drawable.bg_neoflip_image_border_dark else R.drawable.bg_neoflip_image_border_normal
                    )

        if (modelCover != null) {
            val lstDark = ArrayList<View?>()
            val application = requireActivity().applicationContext as MavenFlipApp

            val issue = application.datasourceReadonly.getIssueByEd(modelCover!!.ed)
            // Counts as downloaded only when the issue exists and its status is 100.
            val isDownloaded = issue != null && issue.downloadStatus == 100

            val pub = application.datasourceReadonly.allPublish[0]
            val isFavorite =
                        application.datasourceReadonly.isFavorite(pub.cd, modelCover!!.ed)

            // A downloaded cover's download button and a favourite cover's favourite button are
            // left out of the list passed to DarkModeUtil.setDarkMode. That keeps the icons set by
            // setDownload and the favourite handler.
            if (!isDownloaded)
                lstDark.add(btnCoverDownload)

            if (!isFavorite)
                lstDark.add(btnCoverFavorite)

            lstDark.add(btnCoverShare)

            lstDark.add(imgDownloadCancel)

            lstDark.add(imgYoutube)

            DarkModeUtil.setDarkMode(requireContext(), lstDark)
        }

        // The toolbar background colour fills both the three cover buttons and the download area.
        val colorBack =   ContextCompat.getColor(requireContext(),  if (darkMode) R.color.neoFlipBackColorDarkToolbar else R.color.neoFlipBackColorToolbar)
        // In dark mode the stroke colour is transparent, so the button border disappears.
        val colorStroke = if (darkMode) Color.TRANSPARENT else Color.parseColor("#dcdcdc")

        if (btnCoverDownload != null)
            setBack(btnCoverDownload!!, colorBack, colorStroke, 4f)

        if (btnCoverFavorite != null)
            setBack(btnCoverFavorite!!, colorBack, colorStroke, 4f)

        if (btnCoverShare != null)
            setBack(btnCoverShare!!, colorBack, colorStroke, 4f)

        layoutDownload?.background = ColorDrawable(colorBack)

        val colorTint = ContextCompat.getColor(requireContext(), if (darkMode) R.color.neoFlipTintColorDark else R.color.neoFlipTintColor)
        // The loading overlay is black in dark mode and white otherwise, and its message and inner
        // bar use the tint colour.
        val colorBackground = if (darkMode) Color.BLACK else Color.WHITE

        txtMessage?.setTextColor(colorTint)
        progressBar?.setBackgroundColor(colorBackground)
        progressInner?.progressDrawable?.setColorFilter(colorTint, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Makes this row the one followed by onEvent. It stores the row's views and adapter, tags the
     * progress with the edition code, starts it at 0, hides the icon and shows the progress
     * layout.
     */
    private fun setDownloadStatus(issue: Issue, imgDownload: ImageView, layoutDownload: ViewGroup, progress: CircularProgressIndicator, adapter: NeoFlipHarpersHorizontalAdapter)
    {
        progressTemp = progress
        imgTemp = imgDownload
        layoutTemp = layoutDownload

        adapterTemp = adapter

        progressTemp?.tag = issue.ed
        progressTemp?.progress = 0

        imgTemp?.visibility = View.GONE

        layoutTemp?.visibility = View.VISIBLE
    }

    /**
     * Walks the children from the end, so a removal never shifts an index still to be visited.
     * Example: children a, b(tag 1), c(tag 1) remove c, then b, and keep a. The tag is compared to
     * the boxed Int 1 with equals.
     */
    private fun removeDynamicViews() {
        if (layoutMain != null) {
            var i = layoutMain!!.childCount
            while (i > 0) {
                --i
                if (layoutMain!!.getChildAt(i).tag == 1) {
                    layoutMain!!.removeViewAt(i)
                }
            }
        }
    }

    /**
     * Asks for confirmation before deleting a downloaded issue. img is the icon reset to
     * "download" afterwards, and adapter (null for the cover) gets a fresh download list.
     */
    internal fun deleteEdition(issue: Issue, img: ImageView, adapter: NeoFlipHarpersHorizontalAdapter?) {
        val builder = AlertDialog.Builder(requireContext())
        with(builder)
        {
            setTitle("Edição")
            setMessage("Deseja remover a edição?")
            setPositiveButton("Sim") { _: DialogInterface, _: Int ->

                val application = requireActivity().application as MavenFlipApp

                // Deletes by dbId, then refreshes the cover button from the data source.
                // setDownload only changes the cover button, whichever edition was deleted.
                application.deleteIssue(issue.dbId)
                setDownload(issue.ed)

                img.setImageDrawable(
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_harpers_download)
                )

                DarkModeUtil.setDarkMode(application, listOf(btnCoverDownload))

                if (adapter != null) {
                    val lstDownload =
                            (requireActivity().application as MavenFlipApp).datasourceReadonly.allIssueDownloads
                    adapter.lstDownload = lstDownload
                }

            }
            setNegativeButton("Não, vou manter") { dialog: DialogInterface, _: Int -> }
            // Not cancelable, so back presses and outside taps do not close it. Only the two
            // buttons dismiss it, and "no" does nothing.
            setCancelable(false)
            show()
        }
    }

    /**
     * Sets the cover download button from the stored status of ed. At 100 it shows the remove
     * icon, hides the progress and shows the button. Otherwise it shows the download icon and
     * leaves the visibility of both as it is, so a running download keeps its progress visible. A
     * missing button or issue does nothing.
     */
    private fun setDownload(ed: String) {
        if (btnCoverDownload != null) {
            val app = requireActivity().applicationContext as MavenFlipApp

            val issue = app.datasourceReadonly.getIssueByEd(ed)

            if (issue != null) {
                when {
                    issue.downloadStatus == 100 -> {
                        btnCoverDownload!!.setImageDrawable(
                                ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_harpers_remove_edition)
                        )
                        layoutDownload?.visibility = View.GONE
                        btnCoverDownload!!.visibility = View.VISIBLE
                    }
                    else -> {
                        btnCoverDownload!!.setImageDrawable(
                                ContextCompat.getDrawable(requireContext(), R.drawable.ic_neoflip_harpers_download)
                        )

                        DarkModeUtil.setDarkMode(requireContext(), listOf(btnCoverDownload))
                    }
                }
            }

        }
    }

    /**
     * Switches the host's bottom navigation to the library at the Editions start point.
     */
    private fun showSeeMore() {
        val act = requireActivity() as NeoFlipMainActivity
        act.setBottomLibrary(NeoFlipLibraryFragment.NeoFlipLibraryTypePointStart.Editions)
    }

    private fun showSeeMoreNews() {
        val act = requireActivity() as NeoFlipMainActivity
        val fragment = NeoFlipHarpersListNewsFragment()
        val args = Bundle()
        // The news list screen is opened with "clear" set to true.
        args.putBoolean("clear", true)
        fragment.arguments = args
        act.showFragment(fragment, false)
        act.setNavigationBack()
    }

    /**
     * Callers already check the login or a free edition (free), so the else branch only runs when
     * login state changes in between. In that case it sends the edition, the publication and an optional
     * page to the login screen.
     */
    internal fun goToEdition(cd: String, ed: String, pageId: Int? = null, free: Boolean = false)
    {
        val application = requireActivity().application as MavenFlipApp
        if (application.isLogin || free)
            NeoFlipHarpersEditionActivity.openEdition(
                    requireContext(), cd, ed, pageId)
        else
        {
            val intent = Intent(requireContext(), NeoFlipLoginActivity::class.java)
            intent.putExtra("ed", ed)
            intent.putExtra("cd", cd)
            if (pageId != null)
                intent.putExtra("pageId", pageId)
            // CLEAR_TOP finishes any activities above an existing login activity in the task and
            // brings that one forward.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
    }

    /**
     * Opens login with ed (possibly null) and, when given, pageId in the extras bundle.
     */
    internal fun openLogin(ed: String?, pageId: Int?) {
        val intent = Intent(context, NeoFlipLoginActivity::class.java)
        val bundle = Bundle()

        bundle.putString("ed", ed)

        if (pageId != null)
            bundle.putInt("pageId", pageId)


        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * Only the issue's acesso is lowercased (in the default locale) before the exact comparison.
     * An issue matches in any letter case only if the resource string is itself all lowercase, and
     * a resource with an uppercase letter never matches.
     */
    internal fun isFree(model: Issue): Boolean {
        val freeAccess = getString(R.string.type_access_free)

        return model.acesso.lowercase(Locale.getDefault()) == freeAccess
    }

}
