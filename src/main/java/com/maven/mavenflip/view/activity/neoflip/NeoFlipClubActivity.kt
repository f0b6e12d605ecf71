/*
 * Shows a grid of club cards with the user's name and CPF, a search box that filters the cards, a
 * login prompt and a dark-mode toggle. onCreate binds the views in loadObjects first, because
 * every later step reads those fields, then wires listeners, paints colors, sets login visibility
 * and starts loading. loadData sends two view-model requests at once and shows a progress overlay,
 * and each reply calls tryCloseProgress, which hides the overlay after the second one. Searching
 * or tapping the search icon reruns loadData with the current text, and the dark-mode toggle
 * repaints through setDarkMode and rebinds the card list.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.util.extension.observeOnce
import com.maven.mavenflip.util.extension.onSubmit
import com.maven.mavenflip.util.extension.setBack
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipCardClubAdapter
import com.maven.mavenflip.viewmodel.IssueViewModel

class NeoFlipClubActivity : AppCompatActivity() {

    /**
     * Kept as a field so the dark-mode toggle can hand the same adapter back to the list; it stays
     * null until the first card reply arrives.
     */
    private var adapter: NeoFlipCardClubAdapter? = null

    private var viewLine: View? = null
    private var recyclerClub: RecyclerView? = null
    private var txtCpf: TextView? = null
    private var txtName: TextView? = null
    private var txtSearch: EditText? = null
    private var txtLoginLink: TextView? = null
    private var imgLogin: ImageView? = null
    private var imgBack: ImageView? = null
    private var imgTitle: ImageView? = null
    private var imgSearch: ImageView? = null
    private var imgDarkMode: ImageView? = null
    private var imgLogoClient: ImageView? = null
    private var layoutSearch: ViewGroup? = null
    private var layoutSearchMain: ViewGroup? = null
    private var progressBar: ViewGroup? = null

    /**
     * Clears every bound view reference once the activity is destroyed, so these fields no longer
     * point at its views.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewLine = null
        recyclerClub = null
        txtCpf = null
        txtName = null
        txtSearch = null
        imgBack = null
        imgLogin = null
        txtLoginLink = null
        progressBar = null
        imgTitle = null
        layoutSearch = null
        layoutSearchMain = null
        imgSearch = null
        imgDarkMode = null
        imgLogoClient = null
    }

    private fun loadObjects() {
        recyclerClub = findViewById(R.id.recyclerClub)
        txtCpf = findViewById(R.id.txtCpf)
        txtName = findViewById(R.id.txtName)
        txtSearch = findViewById(R.id.txtSearch)
        imgBack = findViewById(R.id.imgBack)
        imgLogin = findViewById(R.id.imgLogin)
        txtLoginLink = findViewById(R.id.txtLoginLink)
        progressBar = findViewById(R.id.progressBar)
        imgTitle = findViewById(R.id.imgTitle)
        layoutSearch = findViewById(R.id.layoutSearch)
        layoutSearchMain = findViewById(R.id.layoutSearchMain)
        imgSearch = findViewById(R.id.imgSearch)
        imgDarkMode = findViewById(R.id.imgDarkMode)
        imgLogoClient = findViewById(R.id.imgLogoClient)
        viewLine = findViewById(R.id.viewLine)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_neo_flip_club)

        // Tablets may rotate freely, while phones are locked to portrait.
        requestedOrientation = if (DeviceUtil.isTablet(this)) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        loadObjects()
        setListeners()

        setDarkMode()

        loadLoginStatus()
        loadData()
    }

    private fun setListeners() {
        // Submitting from the keyboard hides it using the window's root token and then reloads
        // both requests with the typed text.
        txtSearch?.onSubmit {
            val imm: InputMethodManager =
                this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(this.window.decorView.rootView.windowToken, 0)
            loadData()
        }

        // Read once during setup, so the title follows whatever text the field holds at that
        // moment; empty text gives a null title.
        txtSearch?.text?.toString()?.let {
            title = if (it.isEmpty()) {
                null
            } else {
                it
            }
        }

        imgSearch?.setOnClickListener {
            loadData()
            closeKeyboard()
        }

        imgDarkMode?.setOnClickListener {
            // Flips the stored mode, then shows the bright icon while dark mode is on and the moon
            // icon while it is off.
            val isDarkMode = !DarkModeUtil.isDarkMode(this)
            DarkModeUtil.setDarkMode(this, isDarkMode)
            imgDarkMode?.setImageResource(if (isDarkMode) R.drawable.ic_neoflip_harpers_bright else R.drawable.ic_neoflip_harpers_moon)

            setDarkMode()
            // Reassigning the adapter makes the RecyclerView drop and rebind its item views, so
            // the cards are drawn again in the new colors.
            recyclerClub?.adapter = adapter
        }

        imgBack?.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Hides the keyboard only if some view has focus, then moves focus to the name field so the
     * search box loses it.
     */
    private fun closeKeyboard() {
        val view = currentFocus
        if (view != null) {
            val imm: InputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        if (txtName != null) {
            txtName!!.requestFocus()
        }
    }

    /**
     * The card grid always has two columns.
     */
    private fun getSpanCount(): Int {
        return 2
    }

    private fun setDarkMode() {
        val isDarkMode = DarkModeUtil.isDarkMode(this)

        val viewChange =
            listOf(imgBack, imgDarkMode)

        // Passes the two toolbar icons, the title image, the toolbar and the window's root view to
        // the shared helper; the search box, overlay, logo and divider are painted below.
        DarkModeUtil.setDarkMode(
            this,
            viewChange,
            imgTitle,
            null,
            findViewById(R.id.toolbar),
            (this.window.decorView as ViewGroup),
            null,
            null,
            listOf(R.id.layoutData)
        )

        //layout
        layoutSearch?.let {
            // In dark mode the border takes the background color, so it does not show; in light
            // mode a grey border frames a white box with 8f corners.
            val backColor = if (isDarkMode) Color.parseColor("#464646") else Color.WHITE
            val borderColor = if (isDarkMode) backColor else Color.parseColor("#e3e3e3")

            it.setBack(backColor, borderColor, 8f)
        }

        layoutSearchMain?.let {
            val backColor = if (isDarkMode) ContextCompat.getColor(this, R.color.neoFlipBackColorDarkToolbar) else Color.WHITE
            it.background = ColorDrawable(backColor)
        }

        // search
        if (txtSearch != null) {
            // The same tint covers the typed text, the hint and the search icon so they match.
            val tintColor = if (isDarkMode) R.color.neoFlipTintColorDark else R.color.neoFlipTintColor
            val color = ContextCompat.getColor(this, tintColor)

            txtSearch!!.setTextColor(color)
            txtSearch!!.setHintTextColor(color)

            if (imgSearch != null) {
                val drawable = imgSearch!!.drawable
                DrawableCompat.setTint(drawable, color)
            }

        }

        progressBar?.let {
            it.background = ColorDrawable(if (isDarkMode) Color.parseColor("#464646") else Color.WHITE)
        }

        // The logo uses the white image in both modes.
        imgLogoClient?.setImageResource(R.drawable.ic_neoflip_toolbar_image_white)

        viewLine?.let {
            DarkModeUtil.setDarkModeLine(this, it)
        }
    }

    /**
     * Counts the replies received for the current load; loadData sets it back to zero.
     */
    private var countService = 0
    private fun tryCloseProgress() {
        countService++

        val loadedCount = 2
        // Two is the number of requests loadData starts, so the overlay hides only when both have
        // answered. If a reply never comes, it stays visible.
        if (countService == loadedCount) {
            progressBar?.visibility = View.GONE
        }
    }

    private fun loadData() {
        // create() builds a new IssueViewModel on every call instead of fetching one from a
        // ViewModelStore.
        val viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application).create(
            IssueViewModel::class.java
        )

        val app = applicationContext as MavenFlipApp
        val cd = this.resources.getString(R.string.cd)
        val email = app.datasourceReadonly.getConfig("EMAIL")

        // Reset before the requests go out so a repeated search counts its own two replies from
        // zero.
        countService = 0

        progressBar?.let {
            it.visibility = View.VISIBLE
            // Brought to the front so the overlay draws above the list while data loads.
            it.bringToFront()
        }

        // A null reply leaves the CPF and name as they were but still counts toward closing the
        // overlay.
        viewModel.getCardClubUserData(cd, email).observeOnce(this) {
            it?.let { userData ->
                //with info
                txtCpf?.let {
                    it.text = userData.cpf
                    it.setOnClickListener {
                    }
                }

                txtName?.text = userData.name
            }

            tryCloseProgress()
        }

        // The current search text is sent with the card request; an empty field sends an empty
        // query.
        txtSearch?.text.toString().let {
            // Logged out there is no "EMAIL" config: both calls then go without it.
            viewModel.getCardClub(cd, email, it).observeOnce(this) { cardClub ->
                cardClub?.let { club ->
                    adapter = NeoFlipCardClubAdapter(club.listCardItem, onItemClick = { item ->
                        startActivity(Intent(this, NeoFlipWebActivity::class.java).apply {
                            putExtra("uri", item.link)
                            putExtra("title", item.title)
                        })
                    })

                    recyclerClub?.let {
                        it.adapter = adapter
                        // The grid layout manager is also created again on each reply.
                        it.layoutManager = GridLayoutManager(this, getSpanCount())
                    }
                }
                tryCloseProgress()
            }
        }
    }

    /**
     * Needs both login views to be bound. The icon is hidden in every case, and the login link
     * shows only when the app reports no login.
     */
    private fun loadLoginStatus() {
        val app = application as MavenFlipApp

        if (txtLoginLink != null && imgLogin != null) {
            if (app.isLogin) {
                imgLogin!!.visibility = View.GONE
                txtLoginLink!!.visibility = View.GONE
            } else {
                imgLogin!!.visibility = View.GONE
                txtLoginLink!!.visibility = View.VISIBLE
            }
        }
    }
}
