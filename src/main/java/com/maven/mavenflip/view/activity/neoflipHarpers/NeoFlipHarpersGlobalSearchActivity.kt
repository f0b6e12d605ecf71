/*
 * Searches the news for the typed keywords through NewsViewModel and shows its LiveData answer as
 * rows of news. Each answer replaces the list's adapter with a new one. A null answer shows the
 * error message, and an empty one shows the "none found" message with the keywords. The button and
 * the field's submit both start the same search. Tapping a row puts that article's detail fragment
 * into fragment_content and pushes it on the back stack, so back removes it and the results show
 * again.
 */
package com.maven.mavenflip.view.activity.neoflipHarpers

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipHarpers.News
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.extension.onSubmit
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersListNewsAdapter
import com.maven.mavenflip.view.fragment.neoflipHarpers.NeoFlipHarpersNewsDetailFragment
import com.maven.mavenflip.viewmodel.NewsViewModel

/**
 * Searches the news by the typed words; a result opens its article over the results, and back
 * returns to them.
 */
class NeoFlipHarpersGlobalSearchActivity : AppCompatActivity() {

    /**
     * Starts this screen from the given context with no extras.
     */
    companion object {
        fun openSearch(context: Context) {
            context.startActivity(Intent(context, NeoFlipHarpersGlobalSearchActivity::class.java))
        }
    }

    /**
     * The views are found in onCreate and set back to null in onDestroy, which is why each use
     * goes through a safe call.
     */
    private var txtSearch: EditText? = null
    private var btnSearch: Button? = null
    private var txtMessage: TextView? = null
    private var progressBar: ProgressBar? = null
    private var recyclerNews: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_harpers_global_search)
        txtSearch = findViewById(R.id.txtSearch)
        btnSearch = findViewById(R.id.btnSearch)
        txtMessage = findViewById(R.id.txtMessage)
        progressBar = findViewById(R.id.progressBar)
        recyclerNews = findViewById(R.id.recyclerNews)
        recyclerNews?.layoutManager = LinearLayoutManager(this)
        btnSearch?.setOnClickListener { search() }
        txtSearch?.onSubmit { search() }
        DarkModeUtil.setDarkMode(this, findViewById<ViewGroup>(R.id.layoutSearch), listOf())
    }

    override fun onDestroy() {
        super.onDestroy()
        txtSearch = null
        btnSearch = null
        txtMessage = null
        progressBar = null
        recyclerNews = null
    }

    private fun search() {
        val keywords = txtSearch?.text.toString().trim()
        // Keywords that are empty or only spaces start no search and leave the shown results as
        // they are.
        if (keywords.isEmpty()) return
        // The progress shows and the old message hides until the answer comes.
        progressBar?.visibility = View.VISIBLE
        txtMessage?.visibility = View.GONE
        // The factory builds a new view model for each search, so each search observes its own
        // result LiveData under this activity.
        ViewModelProvider.AndroidViewModelFactory.getInstance(application).create(NewsViewModel::class.java)
            .searchResults(keywords)
            .observe(this) { list ->
                progressBar?.visibility = View.GONE
                // The adapter gets a copy of the list, or an empty list when the answer is null,
                // so the old rows always go away.
                recyclerNews?.adapter = NeoFlipHarpersListNewsAdapter(ArrayList(list ?: listOf())) { openNews(it) }
                // For a null answer the text is news_error; for an empty list it is
                // news_search_none with the keywords, for example "election". When there are
                // results the message stays hidden from the start of the search.
                if (list.isNullOrEmpty()) {
                    txtMessage?.text = if (list == null) getString(R.string.news_error)
                        else getString(R.string.news_search_none, keywords)
                    txtMessage?.visibility = View.VISIBLE
                }
            }
    }

    private fun openNews(news: News) {
        val fragment = NeoFlipHarpersNewsDetailFragment()
        val bundle = Bundle()
        // The detail fragment gets the news as the Serializable argument "news".
        bundle.putSerializable("news", news)
        fragment.arguments = bundle
        // A null back-stack name means one back press pops just this article.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_content, fragment, "Frag")
            .addToBackStack(null)
            .commit()
    }
}
