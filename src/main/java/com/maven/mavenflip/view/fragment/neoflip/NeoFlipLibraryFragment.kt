/*
 * Shows a library screen in one of four modes: a dashboard with the three latest covers,
 * special-edition rows and a locally paged grid of stored issues, or a results grid for one event,
 * a free-text search or an advanced search handed in through the arguments. loadManager is the
 * switch: it sets section visibility, the back callback's enablement and the toolbar state from
 * typeView, then calls loadDataDashboard or loadResults. Both of those end in finishResults, which
 * builds the grid adapter on page 1 and appends on later pages. The results recycler's tag is a
 * busy flag, and the scroll listener advances page only while that flag is 0 and page is below
 * pageCount. Download progress arrives through EventBus and reaches only the one row last set up
 * by setDownloadStatus.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfController
import com.maven.mavenflip.events.EventDownloadUpdated
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflipND.IssueInterface
import com.maven.mavenflip.model.neoflipND.LibraryAdvancedBag
import com.maven.mavenflip.model.neoflipND.LibraryEventEditionItem
import com.maven.mavenflip.model.neoflipND.LibraryEventItem
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.util.NeoFlipArrayAdapter
import com.maven.mavenflip.util.NeoFlipLibraryProgressTime
import com.maven.mavenflip.util.extension.onSubmit
import com.maven.mavenflip.view.activity.neoflip.NeoFlipLoginActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipLibraryHomeAdapter
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersListEditionAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel
import com.maven.mavenflip.viewmodel.LibraryViewModel

import java.util.ArrayList
import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Every navigation and toolbar call casts requireActivity() to NeoFlipMainActivity, so hosting
 * this fragment in any other activity throws ClassCastException on the first such call.
 */
class NeoFlipLibraryFragment : Fragment() {

    /**
     * Chooses the section that scrollToPosition jumps to after the dashboard's two remote loads
     * finish. None leaves the scroll position where it is.
     */
    enum class NeoFlipLibraryTypePointStart {
        None, Editions, SpecialEditions
    }

    /**
     * DashBoard shows the dashboard block and the search bar. Search and SearchAdvanced show the
     * order filter instead. Events shows only the results grid, titled with the event's name.
     */
    enum class NeoFlipLibraryTypeView {
        DashBoard, Events, Search, SearchAdvanced
    }

    private var nestedScroll: NestedScrollView? = null
    private var progress: ViewGroup? = null
    /**
     * Counts the dashboard's completed remote loads, covers and events, each of which calls
     * checkFinish once per emission. loadDataDashboard resets it to 0, but only when the progress
     * view exists.
     */
    private var loadServiceCount = 0
    /**
     * Picks the grid's column count: 6 on a landscape tablet, 4 on a portrait tablet, 2 on a
     * phone. It is read only when finishResults builds a first page, so the count is fixed for the
     * life of that adapter.
     */
    private fun getSpanCount(): Int {
        return if(DeviceUtil.isTablet(requireContext())) {
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                6
            } else {
                4
            }
        } else {
            2
        }
    }

    /**
     * Both dashboard observers call this. The progress view is hidden, and the start-point scroll
     * done, only on the call that brings the count to exactly 2. For example, covers arrive giving
     * 1, then events arrive giving 2, which hides the progress view. A third emission gives 3 and
     * does nothing more.
     */
    private fun checkFinish() {
        loadServiceCount++
        if(loadServiceCount == 2) {
            progress?.let {
                it.visibility = View.GONE
                // Without a progress view, no scroll is done, and typePosition is kept for a later
                // call.
                scrollToPosition()
            }
        }
    }

    /**
     * Scrolls once to the section chosen by typePosition, then clears it, so later reloads do not
     * jump again. The scroll is posted so it runs after the pending layout pass, and the section's
     * place is read then, in the scroll view's own coordinates.
     */
    private fun scrollToPosition() {
        // With no scroll view, nothing happens and typePosition stays set.
        nestedScroll?.let { nestedScrollView ->
            when(typePosition) {
                NeoFlipLibraryTypePointStart.Editions -> {
                        layoutResults?.let {
                            // The Rect starts empty at the origin, so once it is offset, its top
                            // is exactly the section's top edge.
                            val r = Rect()

                            nestedScrollView.post(Runnable {
                                nestedScrollView.offsetDescendantRectToMyCoords(it, r)
                                nestedScrollView.scrollTo(0, r.top)
                                Log.d("", "NeoFlipLibraryTypePointStart.Editions")
                            })
                        }
                }
                NeoFlipLibraryTypePointStart.SpecialEditions -> {
                    // The special-editions jump aims at the heading above the event rows.
                    // loadDataDashboard hides that heading when there are no events.
                    txtTitleEvent?.let {
                        val r = Rect()

                        nestedScrollView.post(Runnable {
                            nestedScrollView.offsetDescendantRectToMyCoords(it, r)
                            nestedScrollView.scrollTo(0, r.top)
                            Log.d("", "NeoFlipLibraryTypePointStart.Editions")
                        })
                    }
                }
                else -> {}
            }
            typePosition = NeoFlipLibraryTypePointStart.None
        }
    }

    private var layoutDashboard: ViewGroup? = null
    private var layoutFirstEdition: ViewGroup? = null
    private var layoutMoreAccess: ViewGroup? = null
    private var layoutOneYearAgo: ViewGroup? = null
    /**
     * The results section holds the grid in every mode, including the dashboard's all-editions
     * grid. It is also the Editions scroll target.
     */
    private var layoutResults: ViewGroup? = null
    private var txtAdvancedSearch: TextView? = null
    private var txtProgressTime1: TextView? = null
    private var txtProgressTime2: TextView? = null
    private var txtProgressTime3: TextView? = null
    private var txtResultTitle: TextView? = null
    private var txtSearch: EditText? = null
    private var txtTitle: TextView? = null
    private var txtTitleEvent: TextView? = null
    private var txtTitleLibraryYear: TextView? = null
    private var spinnerOrder: Spinner? = null
    private var viewLine1: View? = null
    private var viewLine2: View? = null

    private var imgCover1: ImageView? = null
    private var imgCover2: ImageView? = null
    private var imgCover3: ImageView? = null
    private var imgOptions1: ImageView? = null
    private var imgOptions2: ImageView? = null
    private var imgOptions3: ImageView? = null
    private var imgSearch: ImageView? = null
    private var layoutOptions1: ViewGroup? = null
    private var layoutOptions2: ViewGroup? = null
    private var layoutOptions3: ViewGroup? = null
    private var layoutFilterOrder: ViewGroup? = null
    /**
     * A custom progress-time view whose colours setDarkMode sets through its colorBack property.
     */
    private var layoutProgress: NeoFlipLibraryProgressTime? = null
    private var layoutSearchGroup: ViewGroup? = null
    private var layoutSearchInnerGroup: ViewGroup? = null
    private var txtTitle1: TextView? = null
    private var txtTitle2: TextView? = null
    private var txtTitle3: TextView? = null

    /**
     * recyclerMain holds the dashboard's event rows. recyclerResults holds the editions grid in
     * every mode, and its tag holds the 0/1 busy flag used for paging.
     */
    private var recyclerMain: RecyclerView? = null
    private var recyclerResults: RecyclerView? = null

    /**
     * The current mode. loadManager, loadResults, the scroll listener and the spinner listener all
     * read it, and the back callback's initial enablement is taken from it.
     */
    private var typeView: NeoFlipLibraryTypeView = NeoFlipLibraryTypeView.DashBoard
    /**
     * A 1-based page number. A value of 1 makes finishResults build a fresh adapter, and any
     * higher value appends to the existing one.
     */
    private var page = 1
    /**
     * The upper bound for paging. The dashboard derives it from the local issue count, and
     * searches take it from the server's totalPages.
     */
    private var pageCount = 0
    /**
     * Read only by the back callback, which returns to the dashboard when this is DashBoard or
     * Events. search() sets it to DashBoard.
     */
    private var returnTypeView: NeoFlipLibraryTypeView = NeoFlipLibraryTypeView.DashBoard
    /**
     * Public so that the code creating the fragment can choose a start section. scrollToPosition
     * consumes it.
     */
    var typePosition = NeoFlipLibraryTypePointStart.None
    /**
     * Replaced in onViewCreated by the R.string.cd resource. It is passed to every library request
     * and put into the extras of the login and edition activities.
     */
    var cd = ""
    /**
     * Set when an event is chosen from a dashboard row. Loading in Events mode dereferences it
     * with !!, so it must be set before typeView becomes Events.
     */
    private var libraryEvent: LibraryEventItem? = null

    /**
     * Created in onViewCreated and tied to the view's lifecycle owner. onResume re-adds it and
     * onStop removes it.
     */
    private var callback: OnBackPressedCallback? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Tablets follow the device orientation, while phones are locked to portrait. This is
        // applied on every view creation.
        requireActivity().requestedOrientation = if(DeviceUtil.isTablet(requireContext()))
        {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // The view is not attached here; the fragment manager attaches the returned root itself.
        val rootView: View = inflater.inflate(R.layout.fragment_neo_flip_library, container, false)

        imgCover1 = rootView.findViewById(R.id.imgCover1)
        imgCover2 = rootView.findViewById(R.id.imgCover2)
        imgCover3 = rootView.findViewById(R.id.imgCover3)
        imgOptions1 = rootView.findViewById(R.id.imgOptions1)
        imgOptions2 = rootView.findViewById(R.id.imgOptions2)
        imgOptions3 = rootView.findViewById(R.id.imgOptions3)
        imgSearch = rootView.findViewById(R.id.imgSearch)
        layoutOptions1 = rootView.findViewById(R.id.layoutOptions1)
        layoutOptions2 = rootView.findViewById(R.id.layoutOptions2)
        layoutOptions3 = rootView.findViewById(R.id.layoutOptions3)
        layoutFilterOrder = rootView.findViewById(R.id.layoutFilterOrder)
        layoutProgress = rootView.findViewById(R.id.layoutProgress)
        layoutSearchGroup = rootView.findViewById(R.id.layoutSearchGroup)
        layoutSearchInnerGroup = rootView.findViewById(R.id.layoutSearchInnerGroup)
        txtTitle1 = rootView.findViewById(R.id.txtTitle1)
        txtTitle2 = rootView.findViewById(R.id.txtTitle2)
        txtTitle3 = rootView.findViewById(R.id.txtTitle3)

        layoutDashboard = rootView.findViewById(R.id.layoutDashboard)
        layoutFirstEdition = rootView.findViewById(R.id.layoutFirstEdition)
        layoutMoreAccess = rootView.findViewById(R.id.layoutMoreAccess)
        layoutOneYearAgo = rootView.findViewById(R.id.layoutOneYearAgo)
        layoutResults = rootView.findViewById(R.id.layoutResults)
        nestedScroll = rootView.findViewById(R.id.nestedScroll)
        recyclerMain = rootView.findViewById(R.id.recyclerMain)
        recyclerResults = rootView.findViewById(R.id.recyclerResults)
        txtAdvancedSearch = rootView.findViewById(R.id.txtAdvancedSearch)
        txtProgressTime1 = rootView.findViewById(R.id.txtProgressTime1)
        txtProgressTime2 = rootView.findViewById(R.id.txtProgressTime2)
        txtProgressTime3 = rootView.findViewById(R.id.txtProgressTime3)
        txtResultTitle = rootView.findViewById(R.id.txtResultTitle)
        txtSearch = rootView.findViewById(R.id.txtSearch)
        txtTitle = rootView.findViewById(R.id.txtTitle)
        txtTitleEvent = rootView.findViewById(R.id.txtTitleEvent)
        txtTitleLibraryYear = rootView.findViewById(R.id.txtTitleLibraryYear)
        spinnerOrder = rootView.findViewById(R.id.spinnerOrder)
        viewLine1 = rootView.findViewById(R.id.viewLine1)
        viewLine2 = rootView.findViewById(R.id.viewLine2)

        // One progress overlay is shared by the dashboard and results loads. checkFinish,
        // finishResults and the failure branches of loadResults hide it.
        progress = rootView.findViewById(R.id.progressBar)

        return rootView
    }

    /**
     * The views of the single row whose download progress is being tracked. setDownloadStatus
     * overwrites all three, and the event adapter's last callback replaces progressTemp alone. The
     * indicator's tag carries the issue's ed so that onEvent can match incoming events to it.
     */
    private var progressTemp: CircularProgressIndicator? = null
    private var imgTemp: ImageView? = null
    private var layoutTemp: ViewGroup? = null

    /**
     * Registration is paired with onResume and removal with onStop: onResume registers only when
     * not registered yet, as a pause without a stop keeps the registration, and adds the back
     * callback again. If either half moved, the back callback would stay active while the
     * fragment is hidden.
     */
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
        callback?.remove()
    }

    /**
     * The advanced search's results belong to the view they were handed to: a new view opens at
     * the dashboard.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // onViewCreated switches to SearchAdvanced only while "advancedBag" is in the arguments,
        // so removing it here is what sends a rebuilt view to the dashboard.
        if (arguments?.getSerializable("advancedBag") != null) {
            arguments!!.remove("advancedBag")
            typeView = NeoFlipLibraryTypeView.DashBoard
        }
    }

    override fun onResume() {
        super.onResume()
        (requireActivity() as NeoFlipMainActivity).hideShowRightButtons(false)
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        // Removing and then adding the callback puts it back on top of the dispatcher, which tries
        // the most recently added enabled callback first. Removing it first also keeps the same
        // callback from being registered twice.
        callback?.let { it.remove(); requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This has to run before loadManager, which loads by typeView, and before the back
        // callback is created, since the callback's initial enablement reads typeView.
        arguments?.let {
            if(it.getSerializable("advancedBag") != null) {
                typeView = NeoFlipLibraryTypeView.SearchAdvanced
            }
        }

        // Read before loadManager because every request and extra uses cd.
        cd = getString(R.string.cd)

        // The first load runs before the spinner listener is attached.
        loadManager()

        // The scroll to the top is posted so that it runs after the layout changes made by
        // search's loadManager call.
        txtSearch?.onSubmit {
            search()
            nestedScroll?.let {
                it.post {
                    it.scrollTo(0, 0)
                }
            }
        }

        // Opens the advanced search form inside the main activity and switches the toolbar to a
        // back arrow.
        txtAdvancedSearch?.let {
            it.setOnClickListener {
                (requireActivity() as NeoFlipMainActivity).showFragment(
                    NeoFlipLibraryAdvancedSearchFragment()
                )

                (requireActivity() as NeoFlipMainActivity).setNavigationBack()
            }
        }

        // Back goes to the dashboard only when returnTypeView is DashBoard or Events. Otherwise
        // the callback consumes the press and does nothing. On the dashboard it is disabled, so
        // the press goes on to the main screen.
        callback = object : OnBackPressedCallback(typeView != NeoFlipLibraryTypeView.DashBoard) {
            override fun handleOnBackPressed() {
                if(returnTypeView == NeoFlipLibraryTypeView.DashBoard ||
                    returnTypeView == NeoFlipLibraryTypeView.Events) {
                    typeView = NeoFlipLibraryTypeView.DashBoard
                    // loadManager also disables this callback, because DashBoard turns the
                    // enablement off, so the next back press passes through.
                    loadManager()
                }
            }
        }

        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            callback!!)

        spinnerOrder?.let {
            // The item order matters: index 0, oldest, becomes "asc" in loadResults, and index 1,
            // most recent, becomes "desc".
            val adapter = NeoFlipArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_item,
                listOf<String>(
                    getString(R.string.neoflip_oldest),
                    getString(R.string.neoflip_most_recent)
                ))
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            it.adapter = adapter
            // Defaults to most recent. Spinner reports its initial selection after layout, so this
            // listener can run once without any user choice.
            it.setSelection(1)
            it.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Reloads only outside the dashboard and only once a grid adapter exists. The
                    // new order is read from the spinner by loadResults, which restarts at page 1.
                    if (typeView != NeoFlipLibraryTypeView.DashBoard) {
                        recyclerResults?.let {
                            if (it.adapter != null) {
                                (it.adapter as NeoFlipHarpersListEditionAdapter).lstIssue.clear()
                                page = 1
                                loadResults()
                            }
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }

        // Does the same as submitting the text field, but scrolls to the top at once instead of
        // posting the scroll.
        imgSearch?.let {
            it.setOnClickListener {
                search()
                nestedScroll?.scrollTo(0, 0)
            }
        }

        (requireActivity() as NeoFlipMainActivity).setDarkMode()
    }

    /**
     * Enters free-text mode, so back returns to the dashboard. The keyboard is then hidden, and
     * focus moves to the grid so that it leaves the text field.
     */
    private fun search() {
        typeView = NeoFlipLibraryTypeView.Search
        returnTypeView = NeoFlipLibraryTypeView.DashBoard
        loadManager()
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(requireView().getWindowToken(), 0)
        recyclerResults?.requestFocus()
    }

    /**
     * Reads the dark-mode state on each call and changes only colours and backgrounds, not data or
     * mode.
     */
    fun setDarkMode() {
        val isDarkMode = DarkModeUtil.isDarkMode(requireContext())
        val colorBack = ContextCompat.getColor(requireContext(),
            if(isDarkMode) R.color.neoFlipBackColorDark else R.color.neoFlipBackColor)
        val colorSeparate = Color.parseColor(if(isDarkMode) "#3d3d3d" else "#eeeeee")

        viewLine1?.let {
            it.background = ColorDrawable(colorSeparate)
        }
        viewLine2?.let {
            it.background = ColorDrawable(colorSeparate)
        }

        layoutProgress?.let {
            it.background = ColorDrawable(colorBack)
            // The same fixed value is used in both modes. invalidate makes the custom view redraw
            // with it.
            it.colorBack = Color.parseColor("#549966CC")
            it.invalidate()
        }

        layoutSearchGroup?.let {
            val colorToolBar = ContextCompat.getColor(requireContext(),
                if(isDarkMode) R.color.neoFlipBackColorDarkToolbar
                else R.color.neoFlipBackColorToolbar)
            it.background = ColorDrawable(colorToolBar)
        }

        layoutSearchInnerGroup?.let {
            val radius = GradientDrawable()
            if(isDarkMode) {
                radius.setStroke(0, Color.WHITE)
                radius.setColor(Color.parseColor("#464646"))
                txtSearch?.setHintTextColor(Color.parseColor("#E7E7E7"))
                // Tints the search icon to match the hint colour.
                imgSearch?.setColorFilter(Color.parseColor("#E7E7E7"));
            } else {
                radius.setColor(Color.WHITE)
                radius.setStroke(1, Color.parseColor("#e0e0e0"))
                txtSearch?.setHintTextColor(Color.parseColor("#373737"))
                imgSearch?.setColorFilter(Color.parseColor("#373737"));
            }
            // GradientDrawable takes this radius in pixels, so it is not scaled by screen density.
            radius.cornerRadius = 12f
            it.background = radius
        }

        val colorSpinner = Color.parseColor(if(isDarkMode) "#3e3e3e" else "#FFFFFF")
        spinnerOrder?.setBackground(ContextCompat.getDrawable(requireContext(),
            if(isDarkMode) R.drawable.bg_neoflip_spinner_dark else R.drawable.bg_neoflip_spinner_normal))
        spinnerOrder?.setPopupBackgroundDrawable(ColorDrawable(colorSpinner))
    }

    /**
     * A public way to force a mode, for example Events or SearchAdvanced, and then reload exactly
     * as the private overload does.
     */
    fun loadManager(forceTypeView: NeoFlipLibraryTypeView) {
        typeView = forceTypeView
        loadManager()
    }

    /**
     * The single mode switch. It sets visibility first, then either starts a results load from
     * page 1 or rebuilds the dashboard, and points the toolbar at back or home to match.
     */
    private fun loadManager() {
        layoutResults?.let {
            // The results section is shown in every mode; the dashboard uses it for its
            // all-editions grid.
            it.visibility = View.VISIBLE
        }

        layoutDashboard?.let {
            it.visibility = if(typeView == NeoFlipLibraryTypeView.DashBoard) View.VISIBLE else View.GONE
        }
        layoutFilterOrder?.let {
            it.visibility = if(
                typeView == NeoFlipLibraryTypeView.SearchAdvanced ||
                typeView == NeoFlipLibraryTypeView.Search) View.VISIBLE else View.GONE
        }
        layoutSearchGroup?.let {
            it.visibility = if(typeView == NeoFlipLibraryTypeView.DashBoard) View.VISIBLE else View.GONE
        }

        // Back is intercepted only away from the dashboard.
        callback?.isEnabled = typeView != NeoFlipLibraryTypeView.DashBoard
        if(typeView != NeoFlipLibraryTypeView.DashBoard) {
            // A new search or event starts at its first page, whatever page the grid had reached.
            page = 1
            loadResults()
            (requireActivity() as NeoFlipMainActivity).setBottomLineToolbar(true)
            (requireActivity() as NeoFlipMainActivity).setNavigationBack()
        } else {
            loadDataDashboard()
            (requireActivity() as NeoFlipMainActivity).setBottomLineToolbar(false)
            (requireActivity() as NeoFlipMainActivity).setNavigationHome()
        }
    }

    /**
     * Sticky and main-thread: on registration, EventBus delivers the last posted
     * EventDownloadUpdated at once, and the handler runs on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEvent(event: EventDownloadUpdated?) {
        if(event != null) {
            // At 100 percent, and only when the tracked indicator's tag equals the event's ed, the
            // row swaps its download icon for the remove icon and hides its progress. The grid
            // adapter then gets a fresh download list so that it sees the issue as downloaded.
            if(event.percent == 100) {
                progressTemp?.let {
                    if(it.tag as String == event.ed) {
                        imgTemp?.let {
                            it.visibility = View.VISIBLE
                        }
                        imgTemp?.setImageDrawable(
                            ContextCompat.getDrawable(
                                requireContext(),
                                R.drawable.ic_neoflip_harpers_remove_edition
                            )
                        )
                        layoutTemp?.let {
                            it.visibility = View.GONE
                        }
                        recyclerResults?.let {
                            (it.adapter as NeoFlipHarpersListEditionAdapter).lstDownload = (requireActivity().application as MavenFlipApp).datasourceReadonly.allIssueDownloads
                        }
                    }
                }
            } else {
                // Below 100 percent, progress moves only when the tracked indicator's tag matches
                // the event's ed. Events for other issues are logged and dropped.
                val progressView = progressTemp
                if(progressView != null && progressView.tag != null) {
                    val ed = progressView.tag as String
                    if (ed == event.ed) {
                        progressView.progress = event.percent
                        Log.d("NeoFlipLibraryFragment", "PROGRESS ${event.percent}")
                    } else {
                        Log.d("NeoFlipLibraryFragment", "PROGRESS ED ${event.ed}    ${ed}")
                    }
                } else {
                    Log.d("NeoFlipLibraryFragment", "PROGRESS FORA ${event.percent}")
                }
            }
        }
    }

    /**
     * Combines three sources. Covers and event rows come from remote LiveData, and the
     * all-editions grid comes synchronously from the local datasource.
     */
    private fun loadDataDashboard() {
        // Calling create() on the factory directly builds a new LibraryViewModel on each load, not
        // one kept in a ViewModelStore.
        val viewModel =
            ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
                .create(LibraryViewModel::class.java)

        progress?.let {
            it.visibility = View.VISIBLE
            loadServiceCount = 0
        }

        txtTitle?.let {
            // The heading is two string resources joined.
            it.text = getString(R.string.neoflip_library_welcome_1) + getString(R.string.filtro_ano_inicial)
        }

        txtTitleEvent?.let {
            it.text = getString(R.string.neoflip_special_editions)
        }

//region LAST COVERS
            // A failed request gives null, shown as no covers.
            viewModel.getLibraryCover(cd).observe(viewLifecycleOwner) { result ->
                val list = result.orEmpty()
                // Covers fill the slots in reverse: list[0] goes to the third slot, list[1] to the
                // second and list[2] to the first. With two covers, slots three and two are filled
                // and slot one keeps whatever it showed before.
                if(list.isNotEmpty()) {
                    imgCover3?.let {
                        Glide.with(requireContext())
                            .load(list[0].thumb).into(it)
                        // The tap target is the image's parent container. It opens the edition
                        // when the app reports a login, and otherwise opens login carrying that
                        // ed.
                        it.parent.let {
                            (it as ViewGroup).setOnClickListener {
                                if((requireActivity().application as MavenFlipApp).isLogin) {
                                    openEdition(list[0].ed, null)
                                } else {
                                    openLogin(list[0].ed)
                                }
                            }
                        }
                        it.background = ContextCompat.getDrawable(requireContext(),
                            if (DarkModeUtil.isDarkMode(requireContext()))
                                R.drawable.bg_neoflip_image_border_dark else R.drawable.bg_neoflip_image_border_normal)
                    }
                    txtTitle3?.let {
                        it.text = DateUtil.formatDefault(list[0].date)
                    }
                    // The options icon only opens the overlay. Tapping the overlay toggles it, and
                    // since it is visible when tapped, the tap closes it.
                    imgOptions3?.let {
                        it.setOnClickListener {
                            layoutOptions3?.let {
                                it.visibility = View.VISIBLE
                            }
                        }
                    }
                    layoutOptions3?.let {
                        it.setOnClickListener {
                            it.visibility = if(it.visibility == View.GONE) View.VISIBLE else View.GONE
                        }
                    }
                }
                if(list.size > 1) {
                    imgCover2?.let {
                        Glide.with(requireContext())
                            .load(list[1].thumb).into(it)
                        it.parent.let {
                            (it as ViewGroup).setOnClickListener {
                                if((requireActivity().application as MavenFlipApp).isLogin) {
                                    openEdition(list[1].ed, null)
                                } else {
                                    openLogin(list[1].ed)
                                }
                            }
                        }
                        it.background = ContextCompat.getDrawable(requireContext(),
                            if (DarkModeUtil.isDarkMode(requireContext()))
                                R.drawable.bg_neoflip_image_border_dark else R.drawable.bg_neoflip_image_border_normal)
                    }
                    txtTitle2?.let {
                        it.text = DateUtil.formatDefault(list[1].date)
                    }
                    imgOptions2?.let {
                        it.setOnClickListener {
                            layoutOptions2?.let {
                                it.visibility = View.VISIBLE
                            }
                        }
                    }
                    layoutOptions2?.let {
                        it.setOnClickListener {
                            it.visibility = if(it.visibility == View.GONE) View.VISIBLE else View.GONE
                        }
                    }
                }
                if(list.size > 2) {
                    imgCover1?.let {
                        Glide.with(requireContext())
                            .load(list[2].thumb).into(it)
                        it.parent.let {
                            (it as ViewGroup).setOnClickListener {
                                if((requireActivity().application as MavenFlipApp).isLogin) {
                                    openEdition(list[2].ed, null)
                                } else {
                                    openLogin(list[2].ed)
                                }
                            }
                        }
                        it.background = ContextCompat.getDrawable(requireContext(),
                            if (DarkModeUtil.isDarkMode(requireContext()))
                                R.drawable.bg_neoflip_image_border_dark else R.drawable.bg_neoflip_image_border_normal)
                    }
                    txtTitle1?.let {
                        it.text = DateUtil.formatDefault(list[2].date)
                    }
                    imgOptions1?.let {
                        it.setOnClickListener {
                            layoutOptions1?.let {
                                it.visibility = View.VISIBLE
                            }
                        }
                    }
                    layoutOptions1?.let {
                        it.setOnClickListener {
                            it.visibility = if(it.visibility == View.GONE) View.VISIBLE else View.GONE
                        }
                    }
                }
                // Counts toward the two-load finish even when the list is empty.
                checkFinish()
            }
//endregion
//region EVENTS YEAR

            // A failed request gives null, shown as no special editions.
            viewModel.getLibraryEvent(cd).observe(viewLifecycleOwner) { result ->
                val list = result.orEmpty()
                // Favourites and downloads are read once, when the event list arrives, and the
                // adapter gets those lists as they are then.
                val app = (requireActivity().application as MavenFlipApp)
                val lstFavorites = app.datasourceReadonly.getFavorites(true)
                val lstDownloads = app.datasourceReadonly.allIssueDownloads
                // The adapter's callbacks open or log in for issue taps, build a
                // LibraryHomeRowLoader with this view model and fragment and invoke it for an
                // event id, switch to Events mode for a chosen event, start a download or log in,
                // set up or cancel a row's download progress, and capture a progress indicator.
                val homeAdapter = NeoFlipLibraryHomeAdapter(list,
                    viewLifecycleOwner,
                    lstFavorites,
                    lstDownloads, { issue, _ ->
                        if(app.isLogin) {
                            openEdition(issue.ed, null)
                        } else {
                            openLogin(issue.ed)
                        }
                    }, { eventId ->
                        LibraryHomeRowLoader(viewModel, this).invoke(eventId)
                    }, {
                        // The chosen event becomes libraryEvent before the mode switch, because
                        // Events loading dereferences it.
                        libraryEvent = it
                        typeView = NeoFlipLibraryTypeView.Events
                        loadManager()
                    }, {
                        if((requireActivity().application as MavenFlipApp).isLogin) {
                            openEdition(it.ed, null)
                        } else {
                            openLogin(it.ed)
                        }
                    }, {
                        if(app.isLogin) {
                            download(it.ed)
                        } else {
                            openLogin(it.ed)
                        }
                    }, { issue, imgDownload, layoutDownload, progress ->
                        setDownloadStatus(issue, imgDownload, layoutDownload, progress)
                    }, { issue, imgDownload, layoutDownload ->
                        cancelDownload(issue, imgDownload, layoutDownload)
                    }, {
                        // Replaces only the tracked indicator. onEvent then matches by whatever
                        // tag that indicator carries.
                        progressTemp = it
                    })

                recyclerMain?.let { recyclerView ->
                    recyclerView.setLayoutManager(
                        LinearLayoutManager(
                            recyclerView.context,
                            LinearLayoutManager.VERTICAL,
                            false
                        )
                    )
                    // A new layout manager and adapter are installed on every emission.
                    recyclerView.setAdapter(homeAdapter)
                }

                txtTitleEvent?.let {
                    // The heading is hidden when there are no events.
                    it.visibility = if(list.isEmpty()) View.GONE else View.VISIBLE
                }

                // The second load counted by checkFinish.
                checkFinish()

            }
//endregion
//region EDITIONS YEAR

            val app = (requireActivity().application as MavenFlipApp)
            val allIssue = app.datasourceReadonly.allIssue
            // With 5 stored issues the whole list is used, and pageCount becomes (5 + 7) / 8 = 1,
            // so no further page is ever loaded.
            val lstIssue = if(allIssue.size > 8)
                allIssue.subList(0, 8) else allIssue

            // Wraps each Issue so that finishResults receives the same interface as remote
            // results. Date(it.data) treats data as epoch milliseconds, and finishResults turns
            // date.time back into data, so the value round-trips. A null cd becomes an empty
            // string.
            val lstEditionPublish = lstIssue.map {
                val edItem = LibraryEventEditionItem()
                edItem.ed = it.ed
                edItem.date = Date(it.data)
                edItem.thumb = it.capaedicao
                edItem.title = it.titulo
                edItem.cd = if(it.cd == null) "" else it.cd
                edItem
            }

            // Page 1 makes finishResults replace the grid's adapter rather than append to it.
            page = 1
            // The first eight issues are shown below; pageCount bounds how far the scroll listener
            // keeps advancing page. With 20 issues this gives (20 + 7) / 8 = 3.
            pageCount = (allIssue.size + 7) / 8

            txtTitleLibraryYear?.let {
                it.text = getString(R.string.neoflip_all_editions)
            }
            // The empty title hides the results heading. This runs before either observer is
            // counted, so on the dashboard finishResults leaves the progress view visible until
            // checkFinish sees both loads.
            finishResults(lstEditionPublish, "")
//endregion

        val displayMetrics = Resources.getSystem().getDisplayMetrics()
        // Divides the whole screen width by three, for example 1080 px gives 360 px, and applies
        // that width to each of the three progress labels and the three stat blocks.
        val width = displayMetrics.widthPixels / 3
        arrayOf(txtProgressTime1, txtProgressTime2, txtProgressTime3).forEach {
            it?.let {
                it.layoutParams.width = width
            }
        }

        arrayOf(layoutFirstEdition, layoutMoreAccess, layoutOneYearAgo).forEach {
            it?.let {
                it.layoutParams.width = width
            }
        }
    }

    /**
     * Asks for confirmation in a dialog that cannot be dismissed by tapping outside. Yes deletes
     * the stored issue by the dbId found for its ed and resets the icon to download. No does
     * nothing.
     */
    private fun deleteEdition(issue: Issue, img: ImageView) {
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.neoflip_edition))
            .setMessage(getString(R.string.neoflip_question_delete_edition))
            .setPositiveButton(getString(R.string.neoflip_yes)) { dialog, id ->
                val app = (requireActivity().application as MavenFlipApp)
                app.deleteIssue(app.datasourceReadonly.getIssueByEd(issue.ed).dbId)
                img.setImageDrawable(ContextCompat.getDrawable(
                    requireContext(), R.drawable.ic_neoflip_harpers_download))
            }
            .setNegativeButton(getString(R.string.neoflip_no_keep)) { dialog, id ->

            }
            .setCancelable(false)
            .show()
    }

    /**
     * Loads results by typeView. It sets the grid's tag to 1 first, so the scroll listener
     * requests no further page until finishResults sets it back to 0.
     */
    private fun loadResults() {
        val viewModel =
            ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
                .create(LibraryViewModel::class.java)

        progress?.let {
            it.visibility = View.VISIBLE
        }

        recyclerResults?.let {
            it.tag = 1
        }
        when(typeView) {
            NeoFlipLibraryTypeView.Events -> {
                // An event's editions come in one request. The order filter is hidden because this
                // mode has no ordering.
                viewModel.getLibraryEventEdition(cd, libraryEvent!!.id).observe(viewLifecycleOwner) {
                    // A failed request gives null: as for a search, it is said and the progress ends.
                    if (it != null) {
                        finishResults(it, libraryEvent!!.name)
                    } else {
                        Toast.makeText(requireContext(),
                            getString(R.string.neoflip_error_default), Toast.LENGTH_LONG).show()
                        progress?.let {
                            it.visibility = View.GONE
                        }
                    }
                    layoutFilterOrder?.let {
                        it.visibility = View.GONE
                    }
                }
            }
            NeoFlipLibraryTypeView.Search -> {
                txtSearch?.let {
                    // The order comes from the spinner and the page from the field. The empty
                    // strings and nulls fill the parameters that a plain text search does not use.
                    val order = if (spinnerOrder?.selectedItemPosition == 0) "asc" else "desc"
                    viewModel.getLibraryFreeSearch(null, cd,
                        it.text.toString(), "", "", "", page,
                        order, null, null, null, null)
                        .observe(viewLifecycleOwner) { search ->
                        if (search != null) {
                            // The server's total page count bounds how far scrolling can page.
                            pageCount = search.totalPages
                            finishResults(search.listIssue, getString(R.string.neoflip_search_results))
                            layoutFilterOrder?.let {
                                it.visibility = if (search.listIssue.isEmpty()) View.GONE else View.VISIBLE
                            }
                        } else {
                            Toast.makeText(requireContext(),
                                getString(R.string.neoflip_error_default), Toast.LENGTH_LONG).show()
                            progress?.let {
                                it.visibility = View.GONE
                            }
                            layoutFilterOrder?.let {
                                it.visibility = View.GONE
                            }
                        }

                    }
                }
            }
            NeoFlipLibraryTypeView.SearchAdvanced -> {
                // Reads terms[0] to terms[3], so the bag must carry at least four terms. Its
                // order, book and dates replace the spinner's values.
                val advanced = arguments?.getSerializable("advancedBag") as LibraryAdvancedBag?
                advanced?.let {
                    txtResultTitle?.let {
                        // Shows not-found text until a non-empty result replaces it through
                        // finishResults.
                        it.text = getString(R.string.neoflip_search_not_found)
                    }
                    viewModel.getLibraryFreeSearch(null, cd,
                        advanced.terms[0], advanced.terms[1], advanced.terms[2], advanced.terms[3],
                        page, advanced.order, advanced.book, advanced.date1, advanced.date2, null)
                        .observe(viewLifecycleOwner) { search ->
                        if (search != null) {
                            // An empty result gives a toast and hides the progress view. It leaves
                            // the grid and pageCount as they were.
                            if(search.listIssue.isEmpty()) {
                                Toast.makeText(requireContext(), getString(R.string.neoflip_search_not_found), Toast.LENGTH_LONG).show()
                                progress?.let {
                                    it.visibility = View.GONE
                                }
                            } else {
                                pageCount = search.totalPages
                                finishResults(search.listIssue, getString(R.string.neoflip_search_results))
                            }
                            layoutFilterOrder?.let {
                                it.visibility = if (search.listIssue.isEmpty()) View.GONE else View.VISIBLE
                            }
                        } else {
                            Toast.makeText(requireContext(),
                                getString(R.string.neoflip_error_default), Toast.LENGTH_LONG).show()
                            progress?.let {
                                it.visibility = View.GONE
                            }
                            layoutFilterOrder?.let {
                                it.visibility = View.GONE
                            }
                        }

                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Converts any IssueInterface list into Issue items. When page is 1 it installs a new adapter,
     * heading and scroll listener; on any later page it appends to the current adapter.
     */
    private fun finishResults(lstIssue: List<IssueInterface>, title: String) {
        recyclerResults?.let { recycler ->
            val app = requireActivity().application as MavenFlipApp
            val lstFavorites = app.datasourceReadonly.getFavorites(true)
            val lstDownload = app.datasourceReadonly.allIssueDownloads

            val lstIssueItems = lstIssue.map {
                val item = Issue()
                item.ed = it.ed
                item.data = it.date.time
                item.capaedicao = it.thumb
                item.titulo = it.title
                item.cd = it.cd
                item
            }

            if(page == 1) {
                // An ArrayList copy, so that the adapter's lstIssue can be appended to later and
                // cleared by the spinner listener.
                val editionAdapter = NeoFlipHarpersListEditionAdapter(ArrayList(lstIssueItems), lstFavorites, lstDownload, {
                    if((requireActivity().application as MavenFlipApp).isLogin) {
                        openEdition(it.ed, null)
                    } else {
                        openLogin(it.ed)
                    }
                }, { item, isFavorite ->
                    if((requireActivity().application as MavenFlipApp).isLogin) {
                        // When the adapter reports the issue as a favourite, the tap removes it,
                        // and otherwise the tap inserts it with its cover, date and title. The -1
                        // is passed in both calls as it stands.
                        if (isFavorite) {
                            app.datasourceWrite.deleteFavorite(
                                item.cd, item.ed, -1
                            )
                        } else {
                            app.datasourceWrite.insertFavorite(
                                item.cd, item.ed, -1, item.capaedicao, item.data, item.titulo
                            )
                        }
                        // The adapter reads the next tap from the stored favourites, and flips the
                        // icon when told the state changed. When not logged in, nothing changed.
                        (recycler.adapter as NeoFlipHarpersListEditionAdapter).lstFavorite = app.datasourceReadonly.getFavorites(true)
                        true
                    } else {
                        openLogin(item.ed)
                        false
                    }
                }, { issue, imgDownload, _ ->
                    if(app.isLogin) {
                        // The download state is checked against the stored downloads at tap time,
                        // not against the adapter's snapshot.
                        val isDownloaded = app.datasourceReadonly.allIssueDownloads.any { it.ed == issue.ed }
                        if (isDownloaded) {
                            deleteEdition(issue, imgDownload)
                        } else {
                            download(issue.ed)
                        }
                        !isDownloaded
                    } else {
                        openLogin(issue.ed)
                        false
                    }
                }, { issue, imgDownload, layoutDownload, progress ->
                    setDownloadStatus(issue, imgDownload, layoutDownload, progress)
                }, { issue, imgDownload, layoutDownload ->
                    cancelDownload(issue, imgDownload, layoutDownload)
                }, {
                })

                // The column count is taken from the device when the page-1 adapter is built.
                recycler.layoutManager = GridLayoutManager(requireContext(), getSpanCount())
                recycler.adapter = editionAdapter

                // View.setOnScrollChangeListener exists only from API 23, so below that the grid
                // never pages past its first load.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    nestedScroll?.let {
                        // Loads the next page once the scroll reaches the bottom
                        it.setOnScrollChangeListener(View.OnScrollChangeListener { v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
                            val view = v as ViewGroup
                            // The bottom is reached when scrollY equals the content height minus
                            // the viewport height. For example, with 3000 px of content in a 1800
                            // px viewport, that happens at 1200.
                            if (scrollY == view.getChildAt(0).measuredHeight - v.getMeasuredHeight()) {
                                if(recycler.getTag() == 0) {
                                    if (page < pageCount) {
                                        if (typeView == NeoFlipLibraryTypeView.Search || typeView == NeoFlipLibraryTypeView.SearchAdvanced) {
                                            // loadResults raises the busy flag itself and fetches
                                            // the next server page with the current query.
                                            page++
                                            loadResults()
                                        } else if (typeView == NeoFlipLibraryTypeView.DashBoard) {
                                            // Only the dashboard's editions page here: an event's
                                            // list comes whole.
                                            // Local paging finishes synchronously, but the flag is
                                            // still raised so finishResults, which resets it, runs
                                            // under the same rule as the remote path.
                                            recycler.setTag(1)
                                            page++
                                            val allIssue =
                                                (requireActivity().application as MavenFlipApp).datasourceReadonly.allIssue
                                            // Slices the next eight local issues, capped at the
                                            // list size. With 20 issues, page 2 takes indices 8 to
                                            // 16 and page 3 takes 16 to 20.
                                            val lstIssue = allIssue.subList(
                                                minOf((page - 1) * 8, allIssue.size),
                                                minOf(page * 8, allIssue.size)
                                            ).map {
                                                val edItem = LibraryEventEditionItem()
                                                edItem.ed = it.ed
                                                edItem.date = Date(it.data)
                                                edItem.thumb = it.capaedicao
                                                edItem.title = it.titulo
                                                edItem.cd = if (it.cd == null) "" else it.cd
                                                edItem
                                            }
                                            finishResults(lstIssue, "")
                                            recycler.setTag(0)
                                        }
                                    }
                                }
                            }
                        })
                    }
                }

                recycler.tag = 0

                txtResultTitle?.let {
                    // An empty title hides the heading entirely instead of showing a blank one.
                    if(title.isNotEmpty()) {
                        it.visibility = View.VISIBLE
                        it.text = title
                    } else {
                        it.visibility = View.GONE
                    }
                }
            } else {
                // Appends new items and redraws the whole grid, because notifyDataSetChanged gives
                // no positions.
                val adapter = recycler.adapter as NeoFlipHarpersListEditionAdapter
                adapter.lstIssue.addAll(lstIssue.map {
                    val item = Issue()
                    item.ed = it.ed
                    item.cd = it.cd
                    item.data = it.date.time
                    item.capaedicao = it.thumb
                    item.titulo = it.title
                    item
                })
                adapter.notifyDataSetChanged()
            }
            // Always resets the busy flag, on both the first-page and append paths. The dashboard's
            // progress view is left to checkFinish, which waits for its two loads.
            recycler.tag = 0
            progress?.let {
                if (typeView != NeoFlipLibraryTypeView.DashBoard || loadServiceCount >= 2) it.visibility = View.GONE
            }
        }
    }

    /**
     * Queues an issue already stored locally at once by its dbId. Otherwise it fetches the issue
     * by ed first and queues it when the issue arrives; a null result queues nothing.
     */
    private fun download(ed: String) {
        val application = requireActivity().application as MavenFlipApp
        val item =  application
            .datasourceReadonly.getIssueByEd(ed)

        if (item != null) {

            application.downloaderController.addIssueForDownload(item.dbId)
        } else {
            downloadFromScratch(cd, ed).observe(viewLifecycleOwner) {
                it?.let { issue ->
                    application.downloaderController.addIssueForDownload(issue.dbId)
                }
            }
        }
    }

    /**
     * Relays IssueViewModel.getIssue into a new LiveData through postValue. Every emission of the
     * source is forwarded, and forwarding stops when the view's lifecycle ends.
     */
    private fun downloadFromScratch(cd: String, ed: String): LiveData<Issue?> {
        val liveData = MutableLiveData<Issue?>()

        val viewModel =
            ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
                .create(IssueViewModel::class.java)

        viewModel.getIssue(ed).observe(viewLifecycleOwner) { item ->
            liveData.postValue(item)
        }
        return liveData
    }

    /**
     * Cancels through PdfController, so the app's downloaderController must be that class, or the
     * cast throws ClassCastException. The row is then reset to show the download icon.
     */
    private fun cancelDownload(issue: Issue, imgDownload: ImageView, layoutDownload: ViewGroup) {
        val app = requireActivity().application as MavenFlipApp
        val item = app.datasourceReadonly.getIssueByEd(issue.ed)
        (app.downloaderController as PdfController).cancelDownloadIssue(item.dbId)
        layoutDownload.visibility = View.GONE
        imgDownload.visibility = View.VISIBLE
        imgDownload.setImageDrawable(ContextCompat.getDrawable(
            requireContext(), R.drawable.ic_neoflip_harpers_download))
    }

    /**
     * Makes this row the tracked one. It tags the indicator with the issue's ed for onEvent,
     * zeroes it, and shows the progress layout in place of the icon. Calling it for another row
     * moves tracking to that row.
     */
    private fun setDownloadStatus(
        issue: Issue,
        imgDownload: ImageView,
        layoutDownload: ViewGroup,
        progress: CircularProgressIndicator
    ) {
        progressTemp = progress
        imgTemp = imgDownload
        layoutTemp = layoutDownload

        progressTemp?.let {
            it.setTag(issue.ed)
        }
        progressTemp?.let {
            it.setProgress(0)
        }

        imgTemp?.let {
            it.visibility = View.GONE
        }

        layoutTemp?.let {
            it.visibility = View.VISIBLE
        }
    }

    /**
     * Passes ed and cd to the login screen. FLAG_ACTIVITY_CLEAR_TOP clears any activities above an
     * existing login instance in the task instead of stacking a new one.
     */
    private fun openLogin(ed: String) {
        val intent: Intent = Intent(context, NeoFlipLoginActivity::class.java)
        val bundle = Bundle()
        bundle.putString("ed", ed)
        bundle.putString("cd", cd)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtras(bundle)
        activity?.startActivity(intent)
    }

    /**
     * Passes ed and cd, and adds pageId only when it is given. Every call in this fragment passes
     * null.
     */
    private fun openEdition(ed: String, pageId: Int?) {
        val intent = Intent(requireActivity(), NeoFlipHarpersEditionActivity::class.java)
        val bundle = Bundle()
        bundle.putString("ed", ed)
        bundle.putString("cd", cd)
        if(pageId != null) {
            bundle.putInt("pageId", pageId)
        }
        intent.putExtras(bundle)
        activity?.startActivity(intent)
    }
}
