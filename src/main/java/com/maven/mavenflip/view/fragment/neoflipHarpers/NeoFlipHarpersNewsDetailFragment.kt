/*
 * Shows the list's copy of the news at once, then asks for the full article through a new
 * NewsViewModel and shows it over the first copy when it arrives. The views exist only between
 * onCreateView and onDestroyView. The observer is tied to the view lifecycle, so an answer that
 * comes after the view is gone is not delivered.
 */
package com.maven.mavenflip.view.fragment.neoflipHarpers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipHarpers.News
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.viewmodel.NewsViewModel

/**
 * One article. Argument "news" is the news of a list, which comes without its text: the article is
 * asked by its id and shown when it arrives. "returnHome" is read by the hosts' back: true goes
 * home, false back to the news list.
 */
class NeoFlipHarpersNewsDetailFragment : Fragment() {

    private var imgCover: ImageView? = null
    private var txtTitle: TextView? = null
    private var txtText: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_neo_flip_harpers_news_detail, container, false)
        imgCover = view.findViewById(R.id.imgCover)
        txtTitle = view.findViewById(R.id.txtTitle)
        txtText = view.findViewById(R.id.txtText)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DarkModeUtil.setDarkMode(requireContext(), view as ViewGroup, listOf())
        @Suppress("DEPRECATION")
        val news = arguments?.getSerializable("news") as News? ?: return
        // The title and cover show at once, with whatever text the list's news carries.
        show(news)
        // The factory creates a new view model each time instead of the activity's shared one, so
        // this request leaves the news list's kept state untouched.
        ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
            .create(NewsViewModel::class.java)
            .article(news.id)
            .observe(viewLifecycleOwner) { article ->
                if (article != null) {
                    show(article)
                } else if (news.text.isEmpty()) {
                    txtText?.text = getString(R.string.news_error)
                }
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        imgCover = null
        txtTitle = null
        txtText = null
    }

    private fun show(news: News) {
        txtTitle?.text = news.title
        // The text is HTML; legacy mode separates block elements with blank lines.
        txtText?.text = HtmlCompat.fromHtml(news.text, HtmlCompat.FROM_HTML_MODE_LEGACY)
        // Glide.with(this) ties the image load to this fragment's lifecycle.
        imgCover?.let { Glide.with(this).load(news.imgCover).into(it) }
    }
}
