/*
 * Binds a horizontal list of issues to rows that show a cover, a title and an options panel with
 * favourite, download, cancel and share controls. The caller supplies three lists (issues to show,
 * favourites and downloads), and the adapter reads favourite and download state by matching each
 * entry's ed field. Taps are passed back to the caller through the function parameters, while the
 * adapter itself only swaps icons and toggles panel visibility. Title and frame colours come from
 * the issue's publication when it defines them, and cover framing depends on the neoFlip and
 * neoFlipHarpers boolean resources.
 */
package com.maven.mavenflip.view.adapter.neoflipHarpers

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.downloader.pdf.PdfController
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.neoflipND.Favorite
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.TranslatorUtil

/**
 * The three lists are public vars, so the caller can replace them, and later taps read the new
 * contents. fncFavoriteClick and fncDownloadClick return Any?, and only an exact false counts as a
 * refusal.
 */
class NeoFlipHarpersHorizontalAdapter(
    var lstIssue: ArrayList<Issue>,
    var lstFavorite: List<Favorite>,
    var lstDownload: List<Issue>,
    private val fncClick: (issue: Issue) -> Unit,
    private val fncFavoriteClick: (issue: Issue, favorite: Boolean) -> Any?,
    private val fncDownloadClick: (issue: Issue, imgDownload: ImageView, layoutOptions: ViewGroup) -> Any?,
    private val fncDownloadStatus: (issue: Issue, imgDownload: ImageView, layoutDownload: ViewGroup, progressView: CircularProgressIndicator) -> Unit,
    private val fncDownloadCancel: (issue: Issue, imgDownload: ImageView, layoutDownload: ViewGroup) -> Unit,
    private val fncRecycled: (progressView: CircularProgressIndicator) -> Unit
) : RecyclerView.Adapter<NeoFlip2HorizontalHolder>() {
    /**
     * Captured from the parent in onCreateViewHolder; onBindViewHolder skips all binding while it
     * is still null.
     */
    private var context: Context? = null
    /**
     * A reused row starts with both panels hidden, and the caller gets the progress indicator back
     * so it can stop updating it for the old issue.
     */
    override fun onViewRecycled(holder: NeoFlip2HorizontalHolder) {
        holder.layoutOptions.visibility = View.GONE
        holder.layoutDownload.visibility = View.GONE
        fncRecycled(holder.progress)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlip2HorizontalHolder {
        val v = LayoutInflater.from(parent.context).inflate(
            R.layout.it_neoflip_harpers_horizontal,
            parent,
            false
        )
        context = parent.context
        return NeoFlip2HorizontalHolder(v)
    }

    override fun onBindViewHolder(holder: NeoFlip2HorizontalHolder, position: Int) {
        val issue = lstIssue[position]
        context?.let {
            val downloaderController =
                (it.applicationContext as MavenFlipApp).downloaderController as PdfController

            // The cover's tag holds the bound position. The cover click, the options-panel click
            // and the translation callback read it back. For example, a row bound at 3 and then
            // rebound at 7 still has tag 7 when the translation for 3 returns, so that late title
            // is dropped.
            holder.imgCover.tag = null
            Glide.with(it).load(issue.capaedicao).into(holder.imgCover)
            holder.imgCover.tag = position

            holder.imgCover.setOnClickListener { view ->
                val position = view.tag as Int
                val issue = lstIssue[position]
                fncClick(issue)
            }

            // Translation runs asynchronously and writes the title when it returns, unless the
            // holder has been bound to another position meanwhile.
            if (it.resources.getBoolean(R.bool.neoFlip) && TranslatorUtil.isTranslatorNeeded()) {
                TranslatorUtil.translate(
                    issue.titulo
                ) { translated -> if (holder.imgCover.tag == position) holder.txtTitle.text = translated }
            } else holder.txtTitle.text = issue.titulo

            holder.txtTitle.setTextColor(ContextCompat.getColor(it, R.color.neoFlipNDCorHintCelulaPadrao))
            // A recycled row drops another publication's colours; a publication with its own
            // sets them below.
            holder.viewFrameText.background = null
            DrawableCompat.setTintList(holder.imgOptions.drawable, null)

            // The panel's listener looks up the issue through the cover's tag, so it always acts
            // on the row's current position.
            holder.layoutOptions.setOnClickListener { view ->
                val position = holder.imgCover.tag as Int
                val issue = lstIssue[position]

                if (holder.layoutOptions.visibility == View.VISIBLE) {
                    holder.layoutOptions.visibility = View.GONE
                } else {
                    fncClick(issue)
                }
            }



            // The options icon carries the ed, which the listener uses to ask the PdfController
            // whether that edition is downloading.
            holder.imgOptions.tag = issue.ed
            holder.imgOptions.setOnClickListener { view ->
                val ed = view.tag as String

                holder.layoutOptions.visibility =
                    if (holder.layoutOptions.visibility == View.VISIBLE) View.GONE else View.VISIBLE

                // With no download running, the download icon shows remove or download depending
                // on lstDownload. Otherwise the caller gets the views to show progress. The ed
                // must also be in lstIssue, because first throws when nothing matches.
                if (!downloaderController.isDownloading(ed)) {
                    holder.layoutDownload.visibility = View.GONE

                    val isDownloaded = lstDownload.find { d -> d.ed == ed } != null

                    holder.imgDownload.setImageResource(if (isDownloaded) R.drawable.ic_neoflip_harpers_remove_edition else R.drawable.ic_neoflip_harpers_download)
                    holder.layoutDownload.visibility = View.GONE
                    holder.imgDownload.visibility = View.VISIBLE
                } else {
                    val downloadingIssue = lstIssue.first { d -> d.ed == ed }
                    fncDownloadStatus(
                        downloadingIssue,
                        holder.imgDownload,
                        holder.layoutDownload,
                        holder.progress
                    )
                }
            }

            // The click handler works this out again from lstFavorite at tap time. So the flag
            // passed to fncFavoriteClick follows that list, not the icon on screen.
            val isFavorite = lstFavorite.find { f -> f.ed == issue.ed } != null
            holder.imgFavorite.setImageResource(if (isFavorite) R.drawable.ic_neoflip_harpers_favorite_marked else R.drawable.ic_neoflip_harpers_favorite)
            holder.imgFavorite.tag = issue.ed

            holder.imgFavorite.setOnClickListener { view ->
                val ed = view.tag as String
                val isFavorite = lstFavorite.find { f -> f.ed == ed } != null

                val issue = lstIssue.first { d -> d.ed == ed }
                val result = fncFavoriteClick(issue, isFavorite)
                // The icon flips unless the callback reports failure; a false result leaves the
                // old mark in place (a callback that returns nothing counts as done).
                if (result != false) {
                    holder.imgFavorite.setImageResource(if (!isFavorite) R.drawable.ic_neoflip_harpers_favorite_marked else R.drawable.ic_neoflip_harpers_favorite)
                }
            }

            // Matching is by ed alone, so any download entry with the same ed marks this row as
            // downloaded.
            val isDownloaded = lstDownload.find { d -> d.ed == issue.ed } != null
            holder.imgDownload.setImageResource(if (!isDownloaded) R.drawable.ic_neoflip_harpers_download else R.drawable.ic_neoflip_harpers_remove_edition)
            holder.imgDownload.tag = issue.ed

            // Status tracking starts only when the callback did not refuse and the edition was not
            // yet downloaded. Tapping the remove icon of a downloaded edition only calls
            // fncDownloadClick.
            holder.imgDownload.setOnClickListener { view ->
                val ed = view.tag as String
                val isDownloaded = lstDownload.find { d -> d.ed == ed } != null
                val issue = lstIssue.first { d -> d.ed == ed }

                val result =
                    fncDownloadClick(issue, holder.imgDownload, holder.layoutOptions)
                if (result != false && !isDownloaded)
                    fncDownloadStatus(issue, holder.imgDownload, holder.layoutDownload, holder.progress)
            }

            holder.layoutDownload.tag = issue.ed
            // Tapping the progress area hands the issue and both views to the caller to cancel the
            // running download.
            holder.layoutDownload.setOnClickListener { view ->
                val ed = view.tag as String
                val issue = lstIssue.first { d -> d.ed == ed }

                fncDownloadCancel(issue, holder.imgDownload, holder.layoutDownload)
            }

            // Unlike the other listeners, this one uses the issue captured at bind time rather
            // than looking it up by tag.
            holder.imgShare.setOnClickListener { _ ->

                val appLink: String = issue.linkshare
                val i = Intent(Intent.ACTION_SEND)
                i.type = "text/plain"

                i.putExtra(
                    Intent.EXTRA_TEXT,
                    it.resources.getString(R.string.otherMsg) + " " + appLink
                )


                it.startActivity(Intent.createChooser(i, "Share using generico"))
            }

            val layoutView = holder.itemView as ViewGroup
            DarkModeUtil.setDarkMode(it, layoutView, listOf(R.id.frameText, R.id.frameImage))

            // The publication id comes from the issue, then from the stored issue with the same
            // ed, then 0. An issue with idPublish 5 uses 5 directly, while one with null and no
            // stored id queries publication 0.
            val idPublish = issue.idPublish ?: (it.applicationContext as MavenFlipApp).datasourceReadonly.getIssueByEd(issue.ed).idPublish ?: 0
            val publish =
                (it.applicationContext as MavenFlipApp).datasourceReadonly.getPublish(idPublish)
            if (publish != null && publish.isBackgroundIssue && !publish.backgroundIssueColor.isNullOrEmpty()) {
                // Both colours are parsed before any view changes. A bad string makes
                // Color.parseColor throw, the error is logged, and the row keeps the defaults set
                // above.
                try {
                    val bgColor = Color.parseColor(publish.backgroundIssueColor)
                    val fontColor = Color.parseColor(publish.backgroundIssueFontColor)

                    holder.viewFrameText.background = ColorDrawable(bgColor)
                    holder.txtTitle.setTextColor(fontColor)

                    // The margins are raw pixel values, and the else branch sets the same ones.
                    val params = holder.txtTitle.layoutParams as ViewGroup.MarginLayoutParams
                    params.leftMargin = 12
                    params.rightMargin = 5

                    // mutate gives this row its own drawable state, so the tint does not reach
                    // other icons that share the resource. The reset before binding clears it
                    // again on reuse.
                    DrawableCompat.setTint(
                        holder.imgOptions.drawable.mutate(),
                        fontColor
                    )

                } catch (e: Exception) {
                    Log.e("Harpers", "COLORS ISSUE COM PROBLEMAS")
                }
            } else {
                val params = holder.txtTitle.layoutParams as ViewGroup.MarginLayoutParams
                params.leftMargin = 12
                params.rightMargin = 5
            }

            // A neoFlip build frames the cover with a drawable chosen by dark mode. A
            // neoFlipHarpers build builds the frame in code with a grey border that depends on
            // dark mode.
            if (it.resources.getBoolean(R.bool.neoFlip)) {
                val isDarkMode = DarkModeUtil.isDarkMode(it)

                val backgroundDrawable = if (isDarkMode) {
                    R.drawable.bg_neoflip_image_border_dark
                } else {
                    R.drawable.bg_neoflip_image_border_normal
                }

                holder.imgCover.background = ContextCompat.getDrawable(it, backgroundDrawable)
            } else if (it.resources.getBoolean(R.bool.neoFlipHarpers)) {
                val isDarkMode = DarkModeUtil.isDarkMode(it)

                val backgroundColor = if (isDarkMode) {
                    ContextCompat.getColor(it, R.color.neoFlipBackColorDark)
                } else {
                    ContextCompat.getColor(it, R.color.neoFlipBackColor)
                }

                var borderColor = if (isDarkMode) {
                    Color.parseColor("#4E4E4E")
                } else {
                    Color.parseColor("#B6B6B6")
                }

                setBackImage(holder.viewFrameImage, backgroundColor, borderColor,6F)
            }
        }

    }

    override fun getItemCount(): Int {
        return lstIssue.size
    }

    /**
     * Builds a solid rounded rectangle with a 1-pixel stroke. The radius is in pixels, so the 6F
     * passed above gives 6 px corners on every screen density.
     */
    private fun setBackImage(
        view: ViewGroup,
        colorBack: Int,
        colorStroke: Int,
        radius: Float
    ) {
        val gd = GradientDrawable()
        gd.setColor(colorBack) // Changes this drawbale to use a single color instead of a gradient
        gd.cornerRadius = radius

        gd.setStroke(1, colorStroke)
        view.background = gd
    }
}
