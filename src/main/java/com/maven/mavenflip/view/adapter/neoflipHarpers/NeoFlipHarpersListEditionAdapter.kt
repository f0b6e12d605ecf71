/*
 * Binds a list of issues to rows showing a cover, a title and an options panel for favoriting,
 * downloading, cancelling a download and sharing. The real work of each action is left to the
 * constructor callbacks; the adapter only swaps icons and panels, using lstFavorite, lstDownload
 * and the callbacks' boolean results. Listeners find their issue through view tags: the cover
 * holds the bound position, and the option icons hold the edition code, which is matched against
 * lstIssue when tapped. Row colours depend on the neoFlip and neoFlipHarpers resource flags, on
 * dark mode and on the issue's publication from the app's read-only datasource.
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
import android.view.ViewGroup.MarginLayoutParams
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
 * fncFavoriteClick receives the issue and whether it is currently favorited, and returns whether
 * the change succeeded. fncDownloadClick returns true when a download should then be tracked
 * through fncDownloadStatus.
 */
class NeoFlipHarpersListEditionAdapter(

    var lstIssue: ArrayList<Issue>,
    var lstFavorite: List<Favorite>,
    var lstDownload: List<Issue>,

    private val fncClick: (Issue) -> Unit,
    private val fncFavoriteClick: (Issue, Boolean) -> Boolean,
    private val fncDownloadClick: (Issue, ImageView, ViewGroup) -> Boolean,
    private val fncDownloadStatus: (Issue, ImageView, ViewGroup, CircularProgressIndicator) -> Unit,
    private val fncDownloadCancel: (Issue, ImageView, ViewGroup) -> Unit,
    private val fncRecycled: (CircularProgressIndicator) -> Unit,

    ) : RecyclerView.Adapter<NeoFlip2ListEditionHolder>() {

    /**
     * Captured from the parent in onCreateViewHolder and reused by every bind, Glide load and
     * share intent; binding is skipped while it is still null.
     */
    private var context: Context? = null

    /**
     * A reused row starts with both panels closed, and the progress indicator is handed to
     * fncRecycled before another issue can claim it.
     */
    override fun onViewRecycled(holder: NeoFlip2ListEditionHolder) {

        holder.layoutOptions.visibility = View.GONE
        holder.layoutDownload.visibility = View.GONE
        fncRecycled(holder.progress)
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlip2ListEditionHolder {

        val row = LayoutInflater.from(parent.context)
            .inflate(R.layout.it_neoflip_harpers_list_edition, parent, false)
        context = parent.context

        return NeoFlip2ListEditionHolder(row)
    }

    override fun onBindViewHolder(holder: NeoFlip2ListEditionHolder, position: Int) {

        val issue = lstIssue[position]

        context?.let { context ->

            val controller = (context.applicationContext as MavenFlipApp).downloaderController as PdfController

            // The tag is cleared while the cover is reloaded and then set to this position.
            holder.imgCover.tag = null
            Glide.with(context)
                .load(issue.capaedicao)
                .into(holder.imgCover)

            // Listeners read this tag at tap time, and the translation callback compares against
            // it, so a row rebound to another position reacts to its current issue.
            holder.imgCover.tag = position
            holder.imgCover.setOnClickListener{

                fncClick(lstIssue[it.tag as Int])

            }

            //Verificar se precisa retornar o titulo da edicao traduzido.
            if (context.resources.getBoolean(R.bool.neoFlip) && TranslatorUtil.isTranslatorNeeded()) {
                // The translated title is set asynchronously, so on a recycled holder it can
                // arrive after the row shows another issue; it is then dropped.
                TranslatorUtil.translate(issue.titulo, { translated -> if (holder.imgCover.tag == position) holder.txtTitle.text = translated })
            } else {
                holder.txtTitle.text = issue.titulo
            }

            holder.txtTitle.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.neoFlipNDCorHintCelulaPadrao
                )
            )
            // A recycled row drops another publication's colours; a publication with its own
            // sets them below.
            holder.viewFrameText.background = null
            DrawableCompat.setTintList(holder.imgOptions.drawable, null)

            // If the panel is open, a tap on it closes it. If it is closed, the tap opens the
            // issue through fncClick instead.
            holder.layoutOptions.setOnClickListener {

                val issue = lstIssue[holder.imgCover.tag as Int]

                if (holder.layoutOptions.visibility == View.VISIBLE)
                    holder.layoutOptions.visibility = View.GONE
                else {

                    fncClick(issue)

                }

            }

            holder.imgOptions.tag = issue.ed
            // The icon toggles the panel, then either refreshes the download icon or, during an
            // active download, hands the row's views to fncDownloadStatus.
            holder.imgOptions.setOnClickListener {

                val edition = it.tag as String

                holder.layoutOptions.visibility = if (holder.layoutOptions.visibility == View.VISIBLE) View.GONE else View.VISIBLE

                if(!controller.isDownloading(edition)) {
                    holder.layoutDownload.visibility = View.GONE
                    // The icon shows "remove" when the edition is in lstDownload and "download"
                    // otherwise, so it reflects the list's state at tap time.
                    holder.imgDownload.setImageResource(if(lstDownload.firstOrNull { lstItem -> lstItem.ed == edition } != null) R.drawable.ic_neoflip_harpers_remove_edition else R.drawable.ic_neoflip_harpers_download)
                    holder.layoutDownload.visibility = View.GONE
                    holder.imgDownload.visibility = View.VISIBLE
                } else {

                    // first throws NoSuchElementException if no issue in lstIssue has this
                    // edition.
                    fncDownloadStatus(lstIssue.first { lstItem -> lstItem.ed == edition }, holder.imgDownload, holder.layoutDownload, holder.progress)
                }

            }

            //Icone da opcao "FAVORITAR" definida a partir da lista de edicoes favoritadas pelo usuario antes do inicio do Adapter.
            val isFavorited = lstFavorite.firstOrNull { it.ed == issue.ed } != null
            holder.imgFavorite.setImageResource(if (isFavorited) R.drawable.ic_neoflip_harpers_favorite_marked else R.drawable.ic_neoflip_harpers_favorite)
            holder.imgFavorite.tag = issue.ed
            holder.imgFavorite.setOnClickListener{

                // Favorite state is looked up again at tap time instead of reusing isFavorited
                // from bind. The adapter never updates lstFavorite itself, so a later tap sees
                // whatever list the caller has assigned since.
                val edition = it.tag as String
                val favorite = lstFavorite.firstOrNull { lstItem -> lstItem.ed == edition }

                for(issue in lstIssue){

                    if(issue.ed == edition) {

                        // The flag is true when the edition is already a favorite. The icon flips
                        // only if the callback reports success, for example from unmarked to
                        // marked when favorite was null.
                        val success = fncFavoriteClick(issue, favorite != null)
                        if(success) holder.imgFavorite.setImageResource(if(favorite == null) R.drawable.ic_neoflip_harpers_favorite_marked else R.drawable.ic_neoflip_harpers_favorite )

                        return@setOnClickListener
                    }

                }

                // Reached only when no issue carries the tagged edition. It raises the same
                // exception type that first() would.
                throw NoSuchElementException("Collection contains no element matching the predicate.")
            }

            //Icone da opcao "BAIXAR" definida a partir da lista de edicoes baixadas pelo usuario antes do inicio do Adapter.
            val isDownloaded = lstDownload.firstOrNull { it.ed == issue.ed } != null
            holder.imgDownload.setImageResource(if (!isDownloaded) R.drawable.ic_neoflip_harpers_download else R.drawable.ic_neoflip_harpers_remove_edition)
            holder.imgDownload.tag = issue.ed
            holder.imgDownload.setOnClickListener{

                val edition = it.tag as String
                // Download state is read before the callback runs, so it describes the edition as
                // it was before this tap.
                val downloaded = lstDownload.firstOrNull { it.ed == edition } != null

                for(issue in lstIssue){

                    if(issue.ed == edition) {

                        // Progress tracking starts only when the callback returns true and the
                        // edition was not already downloaded. A tap on a downloaded edition
                        // therefore does not start status updates.
                        if(fncDownloadClick(issue, holder.imgDownload, holder.layoutOptions) && !downloaded) {

                            fncDownloadStatus(issue, holder.imgDownload, holder.layoutDownload, holder.progress)

                        }

                        return@setOnClickListener
                    }

                }

                throw NoSuchElementException("Collection contains no element matching the predicate.")
            }

            //No click do layout de download, cancela o download.
            holder.layoutDownload.tag = issue.ed
            // The download layout is only visible while progress is shown, so a tap on it cancels
            // the running download of the tagged edition.
            holder.layoutDownload.setOnClickListener {

                val edition = it.tag as String

                for(issue in lstIssue){

                    if(issue.ed == edition) {

                        fncDownloadCancel(issue, holder.imgDownload, holder.layoutDownload)
                        return@setOnClickListener

                    }

                }

                throw NoSuchElementException("Collection contains no element matching the predicate.")
            }

            //Compartilhar um link com os dados da editoria e o link ativo da edicao.
            holder.imgShare.setOnClickListener {

                // The link comes from the issue captured at bind time, not from a tag.
                val linkshare = issue.linkshare

                val intent = Intent(Intent.ACTION_SEND)

                intent.type = "text/plain"
                // The shared text is the otherMsg string, then a space, then the link.
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    context.resources.getString(R.string.otherMsg) + " " + linkshare
                )

                // The chooser lets the user pick the receiving app; its title is a fixed literal.
                context.startActivity(
                    Intent.createChooser(
                        intent,
                        "Share using generico"
                    )
                )
            }

            // Exactly one of three styles applies: neoFlip, neoFlipHarpers, or DarkModeUtil for
            // everything else.
            if (context.resources.getBoolean(R.bool.neoFlip)) {
                val color = ContextCompat.getColor(context,
                    if(!DarkModeUtil.isDarkMode(context)) R.color.neoFlipBackColor
                    else R.color.neoFlipBackColorDark)

                holder.itemView.background = ColorDrawable(color)

                holder.imgCover.background =  ContextCompat.getDrawable(context,
                    if(DarkModeUtil.isDarkMode(context))  R.drawable.bg_neoflip_image_border_dark
                    else  R.drawable.bg_neoflip_image_border_normal)

            } else if (context.resources.getBoolean(R.bool.neoFlipHarpers)) {

                val mColorBack = ContextCompat.getColor(context,
                    if(!DarkModeUtil.isDarkMode(context)) R.color.neoFlipBackColor
                    else R.color.neoFlipBackColorDark)

                // The stroke is a fixed grey that is darker in dark mode and lighter otherwise.
                val mColorStroke =  Color.parseColor(if(DarkModeUtil.isDarkMode(context)) "#4E4E4E" else "#B6B6B6")

                // The image frame gets a rounded rectangle with a 6 px corner radius.
                setBackImage(holder.viewFrameImage, mColorBack, mColorStroke, 6.0F)
                holder.itemView.background = ColorDrawable(mColorBack)
            } else {
                // The ids of frameText and frameImage are passed along with the row.
                DarkModeUtil.setDarkMode(context, holder.itemView as ViewGroup, listOf(R.id.frameText, R.id.frameImage))
            }

            val app = context.applicationContext as MavenFlipApp
            // The publication is found by idPublish when present. Otherwise the stored issue with
            // the same ed is used, and its idPublish is force-unwrapped. Failing that, the issue's
            // cd is used when it is non-empty; otherwise there is no publication.
            val publish = if(issue.idPublish != null) app.datasourceReadonly.getPublish(issue.idPublish!!)
                          else app.datasourceReadonly.getIssueByEd(issue.ed).let { issueByEd ->
                              if (issueByEd != null) {
                                  app.datasourceReadonly.getPublish(issueByEd.idPublish!!)
                              } else if (!issue.cd.isNullOrEmpty()) {
                                  app.datasourceReadonly.getPublishByCd(issue.cd)
                              } else { null }
                          }

            // The cast allows null, but every branch below uses !!, so a title without margin
            // layout params throws.
            val params: MarginLayoutParams? = holder.txtTitle.layoutParams as MarginLayoutParams?

            if (publish?.isBackgroundIssue == true) {

                // Publication colours apply only when isBackgroundIssue is true and a background
                // colour is given. Otherwise the defaults set earlier in the bind remain.
                if (!publish.backgroundIssueColor.isNullOrEmpty()) {
                    // Both colours are parsed before any view changes. A bad or missing value is
                    // logged and leaves the default colours, and the margins stay as they were.
                    try {
                        val colorBackGround = Color.parseColor(publish.backgroundIssueColor)
                        val colorFont = Color.parseColor(publish.backgroundIssueFontColor)

                        holder.viewFrameText.background = ColorDrawable(colorBackGround)
                        holder.txtTitle.setTextColor(colorFont)

                        // The margins are in pixels: 12 on the left and 5 on the right, the same
                        // values the other branches use.
                        params!!.leftMargin = 12
                        params.rightMargin = 5

                        // mutate() keeps the tint from reaching other views that share the same
                        // drawable state; the earlier setTintList(null) undoes it on reuse.
                        DrawableCompat.setTint(holder.imgOptions.drawable.mutate(), colorFont)

                    } catch (exception: Exception) {
                        Log.e("Harpers", "COLORS ISSUE COM PROBLEMAS")
                    }

                } else {
                    params!!.leftMargin = 12
                    params.rightMargin = 5
                }

            } else {
                params!!.leftMargin = 12
                params.rightMargin = 5
            }
        }

    }

    /**
     * Builds a rounded rectangle filled with colorBack, with a 1 px colorStroke border and a
     * corner radius given in pixels.
     */
    private fun setBackImage(view: ViewGroup, colorBack: Int, colorStroke: Int, corner: Float) {
        val shape = GradientDrawable()
        shape.setColor(colorBack)
        shape.cornerRadius = corner
        shape.setStroke(1, colorStroke)
        view.background = shape
    }

    /**
     * The row count follows lstIssue, which is also the list that every listener searches.
     */
    override fun getItemCount(): Int = lstIssue.count()

}
