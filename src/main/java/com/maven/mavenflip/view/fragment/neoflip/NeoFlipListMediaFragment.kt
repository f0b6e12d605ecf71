/*
 * Shows a list of either Spotify or YouTube media, depending on mediaType. Callers set mediaType
 * and cd before the view is created. onViewCreated applies dark-mode colours, starts loading from
 * a URL that mediaType picks, and sets the title. Loading shows an overlay and observes the view
 * model's list on the view lifecycle. It then installs the matching adapter, whose callbacks open
 * a detail fragment through NeoFlipMainActivity or share a link, and hides the overlay again. View
 * references are cleared in onDestroyView.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipSpotifyAdapter
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipYoutubeAdapter
import com.maven.mavenflip.viewmodel.NeoFlipMediaViewModel

class NeoFlipListMediaFragment : Fragment() {

    /**
     * Chooses the URL resource, the title string and the adapter class used by this fragment.
     */
    enum class NeoFlipMediaType { Youtube, Spotify }

    private var recyclerListMedia: RecyclerView? = null
    private var txtTitle: TextView? = null
    private var progressBar: ViewGroup? = null
    private var progressInner: ProgressBar? = null
    private var txtMessage: TextView? = null

    /**
     * Read in onViewCreated by both loadData and the title, so it must be set before the view is
     * created; a later change has no effect on the shown list.
     */
    var mediaType: NeoFlipMediaType = NeoFlipMediaType.Spotify
    /**
     * Passed unchanged to getMediaList as the first argument.
     */
    var cd: String = ""

    /**
     * View references are dropped with the view, so they do not outlive it while the fragment
     * sits on a back stack.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        recyclerListMedia = null
        txtTitle = null
        progressBar = null
        progressInner = null
        txtMessage = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_neo_flip_list_media, container, false)
        recyclerListMedia = view.findViewById(R.id.recyclerListMedia)
        txtTitle = view.findViewById(R.id.txtTitle)
        progressBar = view.findViewById(R.id.progressBar)
        progressInner = view.findViewById(R.id.progressInner)
        txtMessage = view.findViewById(R.id.txtMessage)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView has bound the views; any view that was not found is skipped
        // through the safe calls.
        setDarkMode()
        loadData()
        txtTitle?.text = getString(
            if (mediaType == NeoFlipMediaType.Spotify) R.string.neoflip_spotify_title
            else R.string.neoflip_youtube_title)
    }

    /**
     * Picks the tint from DarkModeUtil and applies it to both texts and, with SRC_IN, to the
     * progress drawable; the overlay background is black in dark mode and white otherwise.
     */
    fun setDarkMode() {
        val isDarkMode = DarkModeUtil.isDarkMode(requireContext())

        val neoFlipTintColor = ContextCompat.getColor(
            requireContext(),
            if (isDarkMode) R.color.neoFlipTintColorDark else R.color.neoFlipTintColor)

        val neoFlipTintColorBg = if (isDarkMode) Color.BLACK else Color.WHITE

        txtTitle?.setTextColor(neoFlipTintColor)
        txtMessage?.setTextColor(neoFlipTintColor)
        progressBar?.setBackgroundColor(neoFlipTintColorBg)
        progressInner?.progressDrawable?.setColorFilter(neoFlipTintColor, PorterDuff.Mode.SRC_IN)
    }

    private fun loadData() {
        // Calling create on the factory builds a new NeoFlipMediaViewModel on each call rather
        // than taking one from a ViewModelStore.
        val viewModel = requireActivity().application.let {
            ViewModelProvider.AndroidViewModelFactory.getInstance(it)
        }.create(NeoFlipMediaViewModel::class.java)

        val urlNeoflip = getString(
            if (mediaType == NeoFlipMediaType.Spotify)
                R.string.neoFlipUrlSpotify
            else R.string.neoFlipUrlYoutube
        )

        // The overlay stays visible until the first emission of the media list.
        progressBar?.visibility = View.VISIBLE

        // Observing on viewLifecycleOwner stops delivery once the view is destroyed, so the
        // callbacks never see cleared view fields from an older view.
        viewModel.getMediaList(cd, urlNeoflip)
            .observe(viewLifecycleOwner) { medias ->
                if (medias != null && medias.isNotEmpty()) {

                    val mAdapter =
                        if (mediaType == NeoFlipMediaType.Spotify)
                            // The Spotify adapter takes two callbacks: the first opens the detail
                            // screen and the second shares the item's link.
                            NeoFlipSpotifyAdapter(medias, {

                            val fragment = NeoFlipSpotifyFragment()
                            // The cast requires the host activity to be NeoFlipMainActivity and
                            // throws otherwise.
                            val activity = requireActivity() as NeoFlipMainActivity
                            fragment.mediaModel = it
                            // The detail fragment gets a reference back to this list fragment.
                            fragment.fragmentBack = this
                            activity.showFragment(fragment, false)
                            activity.setNavigationBack()

                        }, {
                            // The shared text is the otherMsg string, one space, then the media
                            // URL.
                            val sendIntent: Intent = Intent().apply {
                                action = Intent.ACTION_SEND
                                putExtra(Intent.EXTRA_TEXT,
                                    resources.getString(R.string.otherMsg) +  " " +it.url)
                                type = "text/plain"
                            }
                            val shareIntent = Intent.createChooser(sendIntent, "Share using generico")
                            startActivity(shareIntent)
                        })
                        else NeoFlipYoutubeAdapter(medias, {
                            val fragment = NeoFlipYoutubeFragment()
                            val activity = requireActivity() as NeoFlipMainActivity
                            fragment.model = it
                            fragment.fragmentBack = this
                            // The YouTube detail also receives the whole loaded list, not only the
                            // tapped item.
                            fragment.listMore = medias
                            activity.showFragment(fragment, false)
                            activity.setNavigationBack()
                        })

                    recyclerListMedia?.adapter = mAdapter
                    recyclerListMedia?.layoutManager = LinearLayoutManager(requireContext())
                }

                // Runs on every emission, including null or empty lists, so the overlay never
                // stays up after a result arrives.
                progressBar?.visibility = View.GONE
            }
    }

}
