/*
 * Shows the subject screen for one issue, holding either a list fragment or a detail fragment in
 * one container tagged "Frag". onCreate binds the views, wires the listeners, colors the bars for
 * the current dark mode and then puts the list in place, built from the "issue" intent extra. A
 * bus subscription reacts to EventForceListSubject events: it rebuilds the list when a detail is
 * shown, or scrolls the list that is already shown. Toolbar buttons share the sizePlus counter,
 * store favorites in the repository, share the issue link and open the edition screen.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.db.Repository
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Publish
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.TranslatorUtil
import com.maven.mavenflip.util.eventservice.EventService
import com.maven.mavenflip.util.eventservice.event.EventForceListSubject
import com.maven.mavenflip.util.eventservice.event.EventSubjectToEdition
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipSubjectFragment
import com.maven.mavenflip.view.fragment.neoflip.NeoFlipSubjectListFragment
import io.reactivex.rxjava3.disposables.Disposable

class NeoFlipSubjectActivity : AppCompatActivity() {

    private var imgLessSize: ImageView? = null
    private var imgMoreSize: ImageView? = null
    private var imgBack: ImageView? = null
    private var imgDownload: ImageView? = null
    private var imgFavorite: ImageView? = null
    private var imgEdition: ImageView? = null
    private var imgShare: ImageView? = null
    private var imgDarkMode: ImageView? = null
    private var txtTitle: TextView? = null
    private var txtStatus: TextView? = null
    private var layoutSubjectBar: ViewGroup? = null
    private var subscription: Disposable? = null
    /**
     * Extra text size sent to the shown fragment, moved in steps of 2 between 0 and maxSizePlus,
     * so its values are 0, 2, 4 or 6. Each new instance of the activity starts again at 0.
     */
    var sizePlus = 0
    /**
     * Upper bound for sizePlus: from 0, three presses of the larger-text button reach it.
     */
    private val maxSizePlus = 6

    /**
     * Must run after setContentView, because findViewById searches the inflated layout. An id
     * missing from the layout leaves its field null, and the later ?. calls then skip that view.
     */
    private fun loadObjects() {
        imgEdition = findViewById(R.id.imgEdition)
        imgLessSize = findViewById(R.id.imgLessSize)
        imgMoreSize = findViewById(R.id.imgMoreSize)
        txtStatus = findViewById(R.id.txtStatus)
        imgBack = findViewById(R.id.imgBack)
        imgDownload = findViewById(R.id.imgDownload)
        imgFavorite = findViewById(R.id.imgFavorite)
        imgShare = findViewById(R.id.imgShare)
        txtTitle = findViewById(R.id.txtTitle)
        imgDarkMode = findViewById(R.id.imgDarkMode)
        layoutSubjectBar = findViewById(R.id.layoutSubjectBar)
    }

    /**
     * The order matters: the views must be bound before setListeners and setDarkMode use them.
     * setListeners reads the extras with !!, so an intent without extras fails here, before
     * setContainerDefault could quietly skip the fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_subject)
        loadObjects()
        setListeners()
        setDarkMode()
        setContainerDefault()
    }

    /**
     * Disposing ends the bus subscription, so later events no longer replace fragments in a
     * destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        subscription?.dispose()
    }

    /**
     * Hands the icons and the toolbar to DarkModeUtil, leaving out layoutData. It then paints the
     * toolbar and layoutSubjectBar with one shared color for the current mode. The dark-mode
     * button calls it again so the colors follow a toggle.
     */
    private fun setDarkMode() {
        val darkMode = DarkModeUtil.isDarkMode(this)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        listOf(
                imgBack,
                imgDarkMode,
                imgFavorite,
                imgShare,
                imgLessSize,
                imgMoreSize,
                imgEdition
        ).let {
            DarkModeUtil.setDarkMode(
                    this,
                    it,
                    rootView = toolbar,
                    rootViewChild = window.decorView as ViewGroup,excludeView = listOf(R.id.layoutData)
            )
        }
        val colorBackToolbar = ContextCompat.getColor(
                this,
                if (darkMode) R.color.neoFlipBackColorDarkToolbar else R.color.neoFlipBackColorToolbar
        )
        toolbar.background = ColorDrawable(colorBackToolbar)
        layoutSubjectBar?.background =
                ColorDrawable(colorBackToolbar)
    }

    /**
     * Rebuilds the list fragment from the "issue" extra. jumpTo, when given, wins over the
     * intent's "jumpTo" extra (read from the extras, not from the new Bundle), and -1 is the
     * default when neither is set. With no extras nothing is built and the current fragment stays
     * in place.
     */
    private fun setContainerDefault(fromDetail: Boolean = false, jumpTo: Int? = null) {
        val bundle = intent.extras?.run {
            // The date and edition id passed to the list fragment both come from the Issue stored
            // under "issue".
            val issue = getSerializable("issue") as Issue
            Bundle().apply {
                putLong("date", issue.data)
                putString("idEdition", issue.id)
                putInt("jumpTo", jumpTo ?: this@run.getInt("jumpTo", -1))
                if (fromDetail) putBoolean("fromDetail", true)
            }
        }

        bundle?.let {
            val fragment = NeoFlipSubjectListFragment().apply {
                arguments = it
            }
            // commitAllowingStateLoss lets this run from the bus callback or the back handler even
            // after state was saved. The cost is that the swap may be lost when the activity is
            // restored.
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContent, fragment, "Frag").commitAllowingStateLoss()
        }
    }

    /**
     * Uses the same "Frag" tag, so the bus handler and goEdition can find the shown fragment.
     * Unlike setContainerDefault it uses commit(), which the framework rejects once state is
     * saved.
     */
    fun setContainer(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContent, fragment, "Frag").commit()
    }

    private fun checkBack() {
        // Checks the first attached fragment. A detail is replaced by the list with fromDetail
        // set. Any other fragment takes the normal back path, which here leaves the screen.
        if (supportFragmentManager.fragments[0] is NeoFlipSubjectFragment)
            setContainerDefault(true)
        else
            onBackPressed()
    }

    private fun setListeners() {
        // The issue is read once and captured by every listener below.
        val issue = intent.extras!!.getSerializable("issue") as Issue
        subscription = EventService.publisher
                .filter { it is EventForceListSubject }
                .map { it as EventForceListSubject }
                .subscribe({
                    // The fragment is found by tag here, while the size buttons and checkBack use
                    // fragments[0]. Fragments of any other type ignore the event.
                    val fragment = supportFragmentManager.findFragmentByTag("Frag")
                    if (fragment is NeoFlipSubjectFragment) {
                        // From a detail, the list is rebuilt with the event's jumpTo. For example,
                        // jumpTo 5 becomes the "jumpTo" argument of the new list fragment.
                        setContainerDefault(jumpTo = it.jumpTo)
                    }else if(fragment is NeoFlipSubjectListFragment) {
                        // On an existing list, the target is set before scrollToPosition so the
                        // scroll uses the new value.
                        fragment.jumpTo = it.jumpTo
                        fragment.scrollToPosition()
                    }
                },{
                    // In RxJava an error ends the stream, so after this toast no further events
                    // are received.
                    Toast.makeText(this, "ocorreu um problema", Toast.LENGTH_LONG).show()
                })

        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The callback is turned off during checkBack. From the list, onBackPressed then
                // takes the default path and does not re-enter here; back from a detail that
                // returned to the list is taken here again.
                isEnabled = false
                checkBack()
                isEnabled = true
            }
        })

        imgBack?.setOnClickListener { checkBack() }
        txtTitle?.run {
            // Translation happens only when the neoFlip resource flag is true and a translator is
            // needed. The title text is then set later, in the callback.
            if (resources.getBoolean(R.bool.neoFlip) && TranslatorUtil.isTranslatorNeeded())
                TranslatorUtil.translate(issue.titulo) { this.text = it }
            else
                text = issue.titulo
        }
        txtStatus?.text = getString(R.string.app_name)
        imgDarkMode?.run {
            setImageResource(
                    if (DarkModeUtil.isDarkMode(this@NeoFlipSubjectActivity)) R.drawable.ic_neoflip_harpers_bright else R.drawable.ic_neoflip_harpers_moon
            )
            setOnClickListener {
                DarkModeUtil.also {
                    // The stored mode is flipped first, so the icon and the setDarkMode call below
                    // both read the new value.
                    val darkMode = !it.isDarkMode(this@NeoFlipSubjectActivity)
                    it.setDarkMode(this@NeoFlipSubjectActivity, darkMode)
                    setImageResource(
                            if (darkMode) R.drawable.ic_neoflip_harpers_bright else R.drawable.ic_neoflip_harpers_moon
                    )
                }
                setDarkMode()
            }
        }
        imgFavorite?.run {
            val repository = (application as MavenFlipApp).datasourceReadonly
            // The publish is looked up by idPublish converted to Int. Favorites are keyed by the
            // publish's cd together with the issue's ed.
            val publish = repository.getPublish(issue.idPublish.toInt())
            val star =
                    repository.isFavorite(publish.cd, issue.ed).let {
                        if (it) {
                            R.drawable.ic_neoflip_nd_favorite_selected
                        } else {
                            R.drawable.ic_neoflip_nd_star
                        }
                    }
            setImageDrawable(ContextCompat.getDrawable(this@NeoFlipSubjectActivity, star))
            setOnClickListener { onFavoriteClicked(repository, publish, issue, this, this@NeoFlipSubjectActivity, it) }
        }

        imgShare?.run {
            setOnClickListener {
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    // The shared text is the otherMsg string, a space, then the issue's share
                    // link.
                    putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.otherMsg) + " " + issue.linkshare)
                    type = "text/plain"
                }
                startActivity(Intent.createChooser(sendIntent, "Share using generico"))


            }
        }
        imgEdition?.setOnClickListener { goEdition() }
        imgLessSize?.setOnClickListener {
            // Shrinks only from above 0. For example, 4 becomes 2 and is passed to the first
            // fragment; any fragment that is not a detail is cast to the list type.
            if (sizePlus > 0) {
                sizePlus -= 2
                supportFragmentManager.fragments[0].let {
                    if (it is NeoFlipSubjectFragment)
                        it.changeSize(sizePlus)
                    else
                        (it as NeoFlipSubjectListFragment).changeSize(sizePlus)
                }
            }
        }
        imgMoreSize?.setOnClickListener {
            supportFragmentManager.fragments[0].run {
                // Grows only below the bound. For example, 4 becomes 6 and is applied, while at 6
                // a press does nothing.
                if (sizePlus < maxSizePlus) {
                    sizePlus += 2
                    if (this is NeoFlipSubjectFragment)
                        this.changeSize(sizePlus)
                    else
                        (this as NeoFlipSubjectListFragment).changeSize(sizePlus)
                }
            }
        }
    }

    private fun onFavoriteClicked(
            repository: Repository,
            publish: Publish,
            issue: Issue,
            img: ImageView,
            context: NeoFlipSubjectActivity,
            view: View?
    ) {
        // The favorite state is read from the repository on each click instead of being cached, so
        // the icon follows what is stored. A favorite is deleted; otherwise one is inserted with
        // -1 and the issue's cover, date and title.
        if (repository.isFavorite(publish.cd, issue.ed)) {
            repository.deleteFavorite(publish.cd, issue.ed)
            img.setImageDrawable(
                    ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_neoflip_nd_star
                    )
            )
        } else {
            repository.insertFavorite(
                    publish.cd,
                    issue.ed,
                    -1,
                    issue.capaedicao,
                    issue.data,
                    issue.titulo
            )
            img.setImageDrawable(
                    ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_neoflip_nd_favorite_selected
                    )
            )
        }
    }

    fun goEdition() {
        // Nothing happens without intent extras. Inside this block the local intent below shadows
        // the activity's intent.
        intent.extras?.let { extras ->
            val issue = extras.getSerializable("issue") as Issue
            val intent = Intent(this, NeoFlipHarpersEditionActivity::class.java)
            val bundle = Bundle()
            bundle.putString("ed", issue.ed)
            (supportFragmentManager.findFragmentByTag("Frag") as? NeoFlipSubjectFragment)?.let { neoFlipSubjectFragment ->
                neoFlipSubjectFragment.getIndexEdition()?.let { indexEdition ->
                    bundle.putInt("index", indexEdition)
                    EventService.post(
                            EventSubjectToEdition(indexEdition)
                    )
                }
            }


            intent.putExtras(bundle)
            // REORDER_TO_FRONT brings a running edition activity to the front instead of stacking
            // a new one.
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            startActivity(intent)
        }
    }

}
