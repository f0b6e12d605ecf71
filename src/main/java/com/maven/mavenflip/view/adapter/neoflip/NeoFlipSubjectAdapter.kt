/*
 * Binds Subject items into rows, puts consecutive items that share a page and editoria under one
 * header, and scales every text by a shared offset. onCreateViewHolder captures the parent
 * context, and onBindViewHolder does nothing until it is set. Each bind sets the texts (translated
 * when needed), the header visibility, the font sizes, a click listener and the dark-mode colours.
 * Clicks reach fncClick as the row's position.
 */
package com.maven.mavenflip.view.adapter.neoflip

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipND.Subject
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.TranslatorUtil

/**
 * sizePlus is added in sp to each text's base size at every bind, so a change only shows on rows
 * bound after it.
 */
class NeoFlipSubjectAdapter(var lstSubject : List<Subject>,
                            var sizePlus : Int,
                            private val fncClick : (Int) -> Unit) : RecyclerView.Adapter<NeoFlipSubjectViewHolder>() {
    private var context : Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NeoFlipSubjectViewHolder {
        context = parent.context
        val layoutInflater = LayoutInflater.from(context)
        val view = layoutInflater.inflate(R.layout.it_neoflip_nd_subject, parent, false)

        return NeoFlipSubjectViewHolder(view)
    }

    override fun getItemCount(): Int {
        return lstSubject.size
    }

    override fun onBindViewHolder(holder: NeoFlipSubjectViewHolder, position: Int) {
        val item = lstSubject.get(position)
        context?.let {

            // Only the first row of a run keeps the header. If items 3 and 4 both have page "5"
            // and the same ed, row 4 hides its line, page and editoria while row 3 keeps them.
            if(position > 0 && lstSubject.get(position -1).page.equals(item.page) && lstSubject.get(position -1).ed.equals(item.ed)){
                // Escondo a view e o textPage se forem da mesma página e edição
                setVisibility(holder, false)
            }else{
                // Deixo visível
                setVisibility(holder, true)
            }

            // The tag tells the click listener and the translation callbacks which position this
            // holder was last bound to.
            holder.itemView.setTag(position)

            // The translated text is set in a callback, so a recycled holder may show the source
            // text until it arrives; a callback that comes back after the holder was bound to
            // another row is dropped.
            if(TranslatorUtil.isTranslatorNeeded()){
                TranslatorUtil.translate(item.ed){
                    if (holder.itemView.tag == position) holder.txtEditoria.text = it
                }
            }else{
                holder.txtEditoria.text = item.ed
            }

            if(TranslatorUtil.isTranslatorNeeded()){
                TranslatorUtil.translate(item.title){
                    if (holder.itemView.tag == position) holder.txtTitle.text = it
                }
            }else{
                holder.txtTitle.text = item.title
            }

            if(TranslatorUtil.isTranslatorNeeded()){
                TranslatorUtil.translate(item.textFormatted){
                    if (holder.itemView.tag == position) holder.txtText.text = it
                }
            }else{
                holder.txtText.text = item.textFormatted
            }

            holder.txtPage.text = item.page

            // The sum is zero only when both are empty. If either has text, both views are shown
            // and the empty one stays blank.
            if (item.email.length + item.author.length == 0){
                // Tudo vazio, não mostrar
                holder.txtEmail.visibility = View.GONE
                holder.txtAuthor.visibility = View.GONE
            }else{
                holder.txtEmail.text = item.email
                holder.txtAuthor.text = item.author
                holder.txtEmail.visibility = View.VISIBLE
                holder.txtAuthor.visibility = View.VISIBLE
            }

            changeSize(holder.txtEditoria)
            changeSize(holder.txtTitle)
            changeSize(holder.txtText)
            changeSize(holder.txtPage)
            changeSize(holder.txtEmail)
            changeSize(holder.txtAuthor)

            // The listener is replaced on each bind and reports the position stored in the tag.
            holder.itemView.setOnClickListener {
                fncClick.invoke(it.tag as Int)
            }

            val darkMode = DarkModeUtil.isDarkMode(it)
            DarkModeUtil.setDarkMode(it, holder.itemView as ViewGroup, listOf())
            // The divider gets a darker grey when dark mode is on and a lighter grey otherwise.
            holder.viewLine.background = ColorDrawable(Color.parseColor(if(darkMode) "#3d3d3d" else "#adadad"))
        }
    }

    /**
     * Requires the Float base size the view holder stores in the tag. Sizing from that fixed base
     * keeps repeated binds from stacking: base 14 with sizePlus 2 gives 16sp every time, and a
     * negative sizePlus shrinks the text.
     */
    private fun changeSize(txt: TextView){
        //Aumento ou diminuo o tamanho da letra
        val size = txt.tag as Float
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, size + sizePlus)
    }

    /**
     * Only the header parts change here; title, text, author and email keep their own visibility.
     */
    private fun setVisibility(holder: NeoFlipSubjectViewHolder, visible : Boolean){
        val state = if(visible) View.VISIBLE else View.GONE
        holder.viewLine.visibility = state
        holder.txtPage.visibility = state
        holder.txtEditoria.visibility = state
    }

}
