/*
 * Shows one NeoFlipMedia video in an embedded web player, with its title, view count, date and
 * description, plus up to three other videos picked at random from listMore. Callers set model and
 * listMore before the view is created. onCreateView binds the views, then onViewCreated sizes the
 * player, applies the tint colour and fills both sections. Tapping a suggestion replaces model and
 * reruns loadData and loadMoreVideos, so the page refreshes in place without opening a new
 * fragment.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoFlip.NeoFlipMedia
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.extension.setTextAnimation
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipYoutubeAdapter
import kotlin.math.min
import kotlin.random.Random

class NeoFlipYoutubeFragment : Fragment() {

    var model: NeoFlipMedia? = null
    var listMore: List<NeoFlipMedia> = listOf()
    var fragmentBack: Fragment? = null
    private var webViewPreview: WebView? = null
    private var txtTitle: TextView? = null
    private var txtDetails: TextView? = null
    private var txtDescription: TextView? = null
    private var txtMoreVideos: TextView? = null
    private var recyclerMoreVideos: RecyclerView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_neo_flip_youtube, container, false)
        loadObjects(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webViewPreview?.settings?.javaScriptEnabled = true

        // adjust webview height to 70% of the screen width
        val playerHeight = (Resources.getSystem().displayMetrics.widthPixels * 0.7).toInt()
        webViewPreview?.layoutParams?.height = playerHeight

        setDarkMode()
        loadData()
        loadMoreVideos()
    }

    private fun loadData() {
        // With no model set nothing is loaded, and the views stay as inflated.
        val model = model ?: return
        val url = "https://www.youtube.com/embed/" + model.id
        webViewPreview?.loadUrl(url)
        txtDescription?.setTextAnimation(model.description)
        txtTitle?.text = model.title
        txtDetails?.text = model.views.toString() + " views  " + DateUtil.formatFullDate(model.date)
    }

    private fun loadMoreVideos() {
        val model = model ?: return
        // A copy is used so listMore stays whole across repeated calls from the suggestion click
        // handler.
        val copyList = ArrayList(listMore)

        // remove object model
        val indexModel = copyList.indexOfFirst { it.id == model.id }
        if (indexModel > -1) {
            copyList.removeAt(indexModel)
        }

        // get random media
        val size = min(copyList.size, 3)
        val listMediaRandom = mutableListOf<NeoFlipMedia>()
        var i = 0
        // i advances only when a new id is added, so a draw that repeats a chosen id is retried.
        while (i < size) {
            // add a media if it doesn't exist already in listMediaRandom, otherwise pick again
            val media = copyList[if (copyList.size > 1) Random.nextInt(0, copyList.size) else 0]
            val mediaId = media.id
            if (listMediaRandom.all { it.id != mediaId }) {
                listMediaRandom.add(media)
                i++
            }
        }

        // load the adapter
        val adapter = NeoFlipYoutubeAdapter(
            listMediaRandom,
            {
                // Picking a suggestion swaps the shown video and draws a fresh random set that
                // excludes it.
                this.model = it
                loadData()
                loadMoreVideos()
            })
        recyclerMoreVideos?.adapter = adapter
        recyclerMoreVideos?.layoutManager = LinearLayoutManager(requireContext())
    }

    fun setDarkMode() {
        val isDarkMode = DarkModeUtil.isDarkMode(requireContext())
        // All four text views get the same colour, chosen by the current dark-mode state each time
        // this runs.
        val color = ContextCompat.getColor(requireContext(), if (isDarkMode) R.color.neoFlipTintColorDark else R.color.neoFlipTintColor)
        txtTitle?.setTextColor(color)
        txtDescription?.setTextColor(color)
        txtDetails?.setTextColor(color)
        txtMoreVideos?.setTextColor(color)
    }

    /**
     * Must run before the load methods; until then the nullable view fields make their calls do
     * nothing.
     */
    private fun loadObjects(view: View) {
        webViewPreview = view.findViewById(R.id.webViewPreview)
        txtTitle = view.findViewById(R.id.txtTitle)
        txtDetails = view.findViewById(R.id.txtDetails)
        txtDescription = view.findViewById(R.id.txtDescription)
        txtMoreVideos = view.findViewById(R.id.txtMoreVideos)
        recyclerMoreVideos = view.findViewById(R.id.recyclerMoreVideos)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only view references are dropped; model and listMore are kept, so a recreated view shows
        // the same video again.
        webViewPreview = null
        txtTitle = null
        txtDetails = null
        txtDescription = null
        txtMoreVideos = null
        recyclerMoreVideos = null
    }
}
