package com.maven.mavenflip.view.fragment.neoflipHarpers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipHarpers.News
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.adapter.neoflipHarpers.NeoFlipHarpersListNewsAdapter
import com.maven.mavenflip.viewmodel.NewsViewModel

/**
 * The news of one menu, a page at a time: the next page is asked when the last row comes in sight.
 * Arguments: "clear" starts the list again on "menuId" (0: every menu) titled "menuName"; without
 * it (the hosts' back from an article) the list shown before goes on. Works in any host: the
 * article replaces this screen in its container, under the tag "Frag" the hosts look up.
 */
class NeoFlipHarpersListNewsFragment : Fragment() {

    /**
     * Nulled in onDestroyView so no destroyed views are kept.
     */
    private var recyclerNews: RecyclerView? = null
    private var txtTitle: TextView? = null
    private var txtMessage: TextView? = null
    private var progressBar: ProgressBar? = null
    private lateinit var viewModel: NewsViewModel
    /**
     * Set while a page is on its way, so the last row asks for each page once.
     */
    private var loading = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_neo_flip_harpers_list_news, container, false)
        recyclerNews = view.findViewById(R.id.recyclerNews)
        txtTitle = view.findViewById(R.id.txtTitle)
        txtMessage = view.findViewById(R.id.txtMessage)
        progressBar = view.findViewById(R.id.progressBar)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The activity's view model keeps the list for the next list screen of this host.
        viewModel = ViewModelProvider(requireActivity())[NewsViewModel::class.java]
        val args = arguments
        // Without "clear", the list, page and lastPage stay as they were, and the earlier list
        // goes on.
        if (args != null && args.getBoolean("clear", false)) {
            viewModel.menuId = args.getInt("menuId", 0)
            viewModel.menuName = args.getString("menuName")
            // Cleared in place before the adapter is built. The adapter and viewModel share this
            // list, so later addAll and notify calls keep them matched.
            viewModel.listNews.clear()
            viewModel.page = 0
            viewModel.lastPage = false
        }
        // Without a menu name, the title falls back to news_last.
        txtTitle?.text = viewModel.menuName ?: getString(R.string.news_last)

        recyclerNews?.let { rv ->
            rv.layoutManager = LinearLayoutManager(requireContext())
            rv.adapter = NeoFlipHarpersListNewsAdapter(viewModel.listNews) { openNews(it) }
            // Also called after each layout, so a page shorter than the screen asks for the next.
            rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // The cast relies on the LinearLayoutManager set above.
                    val last = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                    // The isNotEmpty check matters. On an empty list, last is -1 and size - 1 is
                    // also -1, so they would match.
                    if (viewModel.listNews.isNotEmpty() && last == viewModel.listNews.size - 1) {
                        loadPage()
                    }
                }
            })
        }
        setDarkMode()
        // A list kept in the view model is shown without asking the server again.
        if (viewModel.listNews.isEmpty()) {
            loadPage()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        recyclerNews = null
        txtTitle = null
        txtMessage = null
        progressBar = null
    }

    fun setDarkMode() {
        (view as ViewGroup?)?.let { DarkModeUtil.setDarkMode(requireContext(), it, listOf()) }
    }

    private fun loadPage() {
        // No request while one is pending or after an empty page.
        if (loading || viewModel.lastPage) return
        loading = true
        progressBar?.visibility = View.VISIBLE
        // Pages start at 1. After page 2 has loaded, page 3 is asked.
        viewModel.getListNews(viewModel.page + 1, viewModel.menuId).observe(viewLifecycleOwner) { list ->
            loading = false
            progressBar?.visibility = View.GONE
            if (list != null) {
                // page advances only on success, so a failed page is asked for again.
                viewModel.page++
                // An empty page is past the last one.
                viewModel.lastPage = list.isEmpty()
                val start = viewModel.listNews.size
                viewModel.listNews.addAll(list)
                // With 20 rows and 10 new, positions 20 to 29 are inserted.
                recyclerNews?.adapter?.notifyItemRangeInserted(start, list.size)
            }
            // A failed page leaves the list as it is; the next scroll to the end asks again.
            txtMessage?.visibility = if (viewModel.listNews.isEmpty()) View.VISIBLE else View.GONE
            // The text is set even when the message stays hidden. A null list means the request
            // failed.
            txtMessage?.text = getString(if (list == null) R.string.news_error else R.string.news_empty)
        }
    }

    private fun openNews(news: News) {
        val fragment = NeoFlipHarpersNewsDetailFragment()
        val bundle = Bundle()
        bundle.putSerializable("news", news)
        // Back from the article comes to this list.
        bundle.putBoolean("returnHome", false)
        fragment.arguments = bundle
        // The article takes this fragment's container, with no back stack entry. The hosts' back
        // reads returnHome instead.
        parentFragmentManager.beginTransaction().replace(id, fragment, "Frag").commit()
    }
}
