/*
 * Shows a single Subject taken from the "model" argument: title, body text and an author line
 * built from author and email. onCreateView only binds the three TextViews, and onViewCreated
 * fills them. onViewCreated also stores each view's starting size in sp in its tag and then
 * applies the "sizePlus" argument through changeSize. changeSize reads those tags, so it only
 * works after onViewCreated has set them.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipND.Subject
import com.maven.mavenflip.util.DarkModeUtil

class NeoFlipSubjectFragment : Fragment() {

    private var txtAuthor: TextView? = null
    private var txtText: TextView? = null
    private var txtTitle: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val rootView: View =
            inflater.inflate(R.layout.fragment_neo_flip_subject, container, false)

        txtAuthor = rootView.findViewById(R.id.txtAuthor)
        txtText = rootView.findViewById(R.id.txtText)
        txtTitle = rootView.findViewById(R.id.txtTitle)

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()

        txtAuthor = null
        txtText = null
        txtTitle = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        var subject: Subject? = null
        if (arguments != null) {
            subject = arguments?.getParcelable("model") as Subject?
        }

        if (subject != null) {
            // Each tag keeps the base text size in sp, used by changeSize
            if (txtText != null) {
                val scaleDensity: Float = resources.displayMetrics.scaledDensity
                // textSize is in pixels, so dividing by scaledDensity gives sp; for example, 32px
                // at a density of 2 is stored as 16f.
                txtText!!.tag = (txtText!!.textSize / scaleDensity)
                txtText!!.text = subject.text
            }
            if (txtTitle != null) {
                val scaleDensity: Float = resources.displayMetrics.scaledDensity
                txtTitle!!.tag = (txtTitle!!.textSize / scaleDensity)
                txtTitle!!.text = subject.title
            }

            if (txtAuthor != null) {
                val list: ArrayList<String?> = ArrayList()
                val scaleDensity: Float = resources.displayMetrics.scaledDensity
                txtAuthor!!.tag = (txtAuthor!!.textSize / scaleDensity)

                if (!subject.author.isNullOrEmpty()) {
                    list.add(subject.author)
                }
                if (!subject.email.isNullOrEmpty()) {
                    list.add(subject.email)
                }

                // Author "A" with email "e" gives "A - e". If only one of them is non-empty, it is
                // shown alone. If both are empty, the line is cleared.
                txtAuthor!!.text = if (list.size == 2) {
                    list.joinToString(" - ")
                } else if (list.size == 1) {
                    list[0]
                } else {
                    ""
                }
            }
        }

        // getInt returns 0 for a missing key, so this is null only when there are no arguments; a
        // missing "sizePlus" applies +0, which leaves the base size.
        val sizePlus: Int? = arguments?.getInt("sizePlus")

        sizePlus?.let {
            changeSize(it)
        }

        DarkModeUtil.setDarkMode(requireContext(), view as ViewGroup, listOf())
    }

    /**
     * Converts the subject's page into a zero-based index, so page 5 gives 4. It returns null when
     * there are no arguments, no subject or no page.
     */
    fun getIndexEdition(): Int? {
        val subject: Subject? =
            if (arguments != null) { arguments?.getParcelable("model") as Subject?} else null

        return subject?.page?.toInt()?.minus(1)
    }

    fun changeSize(sizePlus: Int) {
        changeSize(txtAuthor, sizePlus)
        changeSize(txtTitle, sizePlus)
        changeSize(txtText, sizePlus)
    }

    private fun changeSize(txt: TextView?, sizePlus: Int) {
        txt?.let {
            // The new size is always the base size in the tag plus the offset, so repeated calls
            // replace the offset rather than add up. The tag must already hold a Float.
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, it.tag as Float + sizePlus)
        }
    }
}
