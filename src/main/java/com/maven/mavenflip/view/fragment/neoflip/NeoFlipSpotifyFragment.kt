/*
 * Shows one Spotify media item: a cover loaded with Glide, a title, a description, a play button
 * that opens the item's URL through SpotifyUtil, and a share button. The item comes from
 * mediaModel, which is kept in the fragment arguments. onCreateView binds the views through
 * loadObjects; onViewCreated then colours them, fills them from the item and attaches the click
 * handlers. The view references are cleared in onDestroy.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoFlip.NeoFlipMedia
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.SpotifyUtil

class NeoFlipSpotifyFragment : Fragment() {

    private var imgCover: ImageView? = null
    private var txtTitle: TextView? = null
    private var imgPlay: ImageButton? = null
    private var imgShare: ImageButton? = null
    private var viewDescription: ViewGroup? = null
    private var txtDescription: TextView? = null

    /**
     * Kept in the arguments, so a recreated fragment has it again; set it before the fragment is
     * shown. loadData reads it once in onViewCreated.
     */
    var mediaModel: NeoFlipMedia?
        get() = arguments?.getSerializable("mediaModel") as NeoFlipMedia?
        set(value) { arguments = Bundle().apply { putSerializable("mediaModel", value) } }
    /**
     * NeoFlipListMediaFragment sets this to itself before showing this fragment.
     */
    var fragmentBack: Fragment? = null

    /**
     * Must run before setDarkMode and loadData, which silently skip any field still null.
     */
    private fun loadObjects(view: View){
        imgCover = view.findViewById(R.id.imgCover)
        txtTitle = view.findViewById(R.id.txtTitle)
        imgPlay = view.findViewById(R.id.imgPlay)
        imgShare = view.findViewById(R.id.imgShare)
        viewDescription = view.findViewById(R.id.viewDescription)
        txtDescription = view.findViewById(R.id.txtDescription)
    }

    /**
     * Drops all view references when the fragment itself is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        imgCover = null
        txtTitle = null
        imgPlay = null
        imgShare = null
        viewDescription = null
        txtDescription = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_neo_flip_spotify, container, false)
        loadObjects(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDarkMode()
        loadData()

        imgPlay?.setOnClickListener {
                // mediaModel is read again at click time, so a tap does nothing if no item is
                // stored.
                mediaModel?.let { media ->
                    SpotifyUtil.getInstance().openExternal(requireContext(), media.url)
                }
            }

        imgShare?.setOnClickListener {
                mediaModel?.let { media ->
                    val sendIntent: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        // Same share text as in the list: otherMsg, a space, then the media URL.
                        putExtra(Intent.EXTRA_TEXT,
                            resources.getString(R.string.otherMsg) +  " " + media.url)
                        type = "text/plain"
                    }

                    val shareIntent = Intent.createChooser(sendIntent, "Share using generico")
                    startActivity(shareIntent)
                }
            }
    }

    private fun loadData() {
        // With no stored item the views keep whatever the layout defines.
        mediaModel?.let { media ->
            imgCover?.let {
                // Glide loads the thumbnail asynchronously into the cover view.
                Glide.with(requireContext())
                    .load(media.thumbnail)
                    .into(it)
            }
            txtTitle?.text = media.title
            txtDescription?.text = media.description
        }
    }

    fun setDarkMode() {
        val isDarkMode = DarkModeUtil.isDarkMode(requireContext())

        val neoFlipTintColor = ContextCompat.getColor(
            requireContext(),
            if (isDarkMode) R.color.neoFlipTintColorDark else R.color.neoFlipTintColor)

        // The description background takes one fixed colour in dark mode and another otherwise.
        val neoFlipTintColorBg = if (isDarkMode)
            Color.parseColor("#2e2e2e") else Color.parseColor("#909090")
        txtTitle?.setTextColor(neoFlipTintColor)
        txtDescription?.setTextColor(neoFlipTintColor)
        viewDescription?.background = ColorDrawable(neoFlipTintColorBg)

        // Both button drawables are tinted with the same colour as the texts.
        imgShare?.let { DrawableCompat.setTint(it.drawable, neoFlipTintColor) }
        imgPlay?.let {
            DrawableCompat.setTint(it.drawable, neoFlipTintColor)
        }
    }
}
