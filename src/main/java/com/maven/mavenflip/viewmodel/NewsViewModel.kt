package com.maven.mavenflip.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.model.neoflipHarpers.News
import com.maven.noticias.model.DrawerItem
import retrofit.Call
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

/**
 * The news API: its menus, the news by menu and page, one article and the search. Every answer is
 * posted once; null when the call fails or the server refuses it.
 */
class NewsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * This is a getter, so each call asks MavenFlipApp for the service again rather than keeping
     * one.
     */
    private val service get() = MavenFlipApp.getService(0, getApplication())

    /**
     * The news menus, asked once per view model on the first read.
     */
    val menu: LiveData<List<DrawerItem>?> by lazy {
        // Being lazy, a failed first request is never retried. Later reads of menu keep the null.
        answer(service.menuItems(MavenFlipApp.API_KEY, null)) { it }
    }

    /**
     * The list the news list screen shows: its menu and the pages loaded so far. Kept here because
     * the hosts show a new list screen without "clear" when back from an article, and that one
     * goes on with this list.
     */
    var menuId = 0
    /**
     * Together with the fields below this is screen state, and it survives the list screen being
     * recreated. page and lastPage tell the screen where to resume paging.
     */
    var menuName: String? = null
    val listNews = ArrayList<News>()
    var page = 0
    var lastPage = false

    /**
     * One page of the news of a menu; menuId 0 is every menu.
     */
    fun getListNews(page: Int, menuId: Int = 0): LiveData<List<News>?> =
        answer(service.taggedArticles(MavenFlipApp.API_KEY, page, menuId, null)) { it.news }

    /**
     * The article is posted as the server returns it. It is null when the article is unknown or
     * refused.
     */
    fun article(id: Int): LiveData<News?> = answer(service.article(MavenFlipApp.API_KEY, id)) { it }

    fun searchResults(keywords: String): LiveData<List<News>?> =
        answer(service.searchResults(MavenFlipApp.API_KEY, keywords)) { it.news }

    /**
     * The call is enqueued at once, before anyone observes. The LiveData receives exactly one
     * value: read(body), or null.
     */
    private fun <T, V> answer(call: Call<T>, read: (T) -> V?): LiveData<V?> {
        val data = MutableLiveData<V?>()
        call.enqueue(object : Callback<T> {
            override fun onResponse(response: Response<T>?, retrofit: Retrofit?) {
                val body = response?.body()
                // read may itself give null, for example a Content whose news is missing.
                // Observers get that null as well.
                data.postValue(if (body != null) read(body) else null)
            }

            override fun onFailure(t: Throwable?) {
                data.postValue(null)
            }
        })
        return data
    }
}
