/*
 * Fetches library data (covers, events, event editions, free-text search results and books) from a
 * remote service and hands each result to the UI as a LiveData. Every public method follows the
 * same path: read the neoFlip boolean resource to pick an endpoint string, pass that string with
 * cd to the client from MavenFlipApp.getService(1, ...), enqueue the call, and post either the
 * response body or null. Each call builds its own MutableLiveData, so calls share no result state.
 * The only shared field is isMock, which sends two methods to the canned lists at the bottom.
 * Callers must observe the returned LiveData, because it is empty when the method returns.
 */
package com.maven.mavenflip.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipND.LibraryBookItem
import com.maven.mavenflip.model.neoflipND.LibraryEventEditionItem
import com.maven.mavenflip.model.neoflipND.LibraryEventItem
import com.maven.mavenflip.model.neoflipND.LibrarySearch
import com.maven.mavenflip.util.DateUtil
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit
import java.util.Date

class LibraryViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * When true, getLibraryEvent and getLibraryEventEdition return the fixed lists from the mock
     * builders instead of calling the service, while getLibraryCover, getLibraryFreeSearch and
     * getBooks ignore it.
     */
    private var isMock = false

    /**
     * Acervo
     */
    fun getLibraryCover(cd: String): LiveData<List<LibraryEventEditionItem>> {
        // A new LiveData on every call, so two screens asking for the same cd each observe their
        // own request; it holds no value until the callback posts.
        val data = MutableLiveData<List<LibraryEventEditionItem>>()
        val resources = this.getApplication<Application>().resources
        val share: String
        // The neoFlip flag picks between two endpoint resources, and every fetch below repeats
        // this choice, so each endpoint exists as a neoFlip string and a neoFlipND string.
        if (resources.getBoolean(R.bool.neoFlip)) {
            share = resources.getString(R.string.neoFlipUrlAcervoCapa)
        } else {
            share = resources.getString(R.string.neoFlipNDUrlAcervoCapa)
        }
        // enqueue runs the request asynchronously, so the method returns before data has a value.
        MavenFlipApp.getService(1, getApplication())
            .getLibraryCover(cd, share)
            .enqueue(object : Callback<List<LibraryEventEditionItem>> {
                override fun onResponse(response: Response<List<LibraryEventEditionItem>>?, retrofit: Retrofit?) {
                    // postValue is used because it is safe from a non-main thread; a response
                    // without a body posts null, which observers cannot tell apart from a network
                    // failure.
                    data.postValue(response?.body())
                }

                override fun onFailure(t: Throwable?) {
                    // A failure still posts a value, so observers waiting for a result are not
                    // left hanging.
                    data.postValue(null)
                }
            })
        return data
    }

    fun getLibraryEvent(cd: String): LiveData<List<LibraryEventItem>> {
        // The mock path returns before any resource lookup or network call.
        if (isMock) {
            return getMockLibraryEvent()
        }
        val data = MutableLiveData<List<LibraryEventItem>>()
        val resources = this.getApplication<Application>().resources
        val share: String
        if (resources.getBoolean(R.bool.neoFlip)) {
            share = resources.getString(R.string.neoFlipUrlAcervoEventos)
        } else {
            share = resources.getString(R.string.neoFlipNDUrlAcervoEventos)
        }
        MavenFlipApp.getService(1, getApplication())
            .getLibraryEvent(cd, share)
            .enqueue(object : Callback<List<LibraryEventItem>> {
                override fun onResponse(response: Response<List<LibraryEventItem>>?, retrofit: Retrofit?) {
                    data.postValue(response?.body())
                }

                override fun onFailure(t: Throwable?) {
                    data.postValue(null)
                }
            })
        return data
    }

    /**
     * Like getLibraryEvent, but also sends idEvent so the service returns the editions of one
     * event under cd.
     */
    fun getLibraryEventEdition(
        cd: String,
        idEvent: Int
    ): LiveData<List<LibraryEventEditionItem>> {
        if (isMock) {
            return getMockLibraryEventEdition()
        }
        val data = MutableLiveData<List<LibraryEventEditionItem>>()
        val resources = this.getApplication<Application>().resources
        val share: String
        if (resources.getBoolean(R.bool.neoFlip)) {
            share = resources.getString(R.string.neoFlipUrlAcervoEventosEdicoes)
        } else {
            share = resources.getString(R.string.neoFlipNDUrlAcervoEventosEdicoes)
        }
        MavenFlipApp.getService(1, getApplication())
            .getLibraryEventEdition(cd, idEvent, share)
            .enqueue(object : Callback<List<LibraryEventEditionItem>> {
                override fun onResponse(response: Response<List<LibraryEventEditionItem>>?, retrofit: Retrofit?) {
                    data.postValue(response?.body())
                }

                override fun onFailure(t: Throwable?) {
                    data.postValue(null)
                }
            })
        return data
    }

    /**
     * Nullable filters are passed on as null, keyWord is required, and group defaults to null so
     * existing callers can omit it.
     */
    fun getLibraryFreeSearch(
        ep: String?,
        cd: String?,
        keyWord: String,
        exactKeyword: String?,
        exactKeywords: String?,
        removeKeyword: String?,
        page: Int,
        order: String?,
        books: String?,
        startDate: Date?,
        endDate: Date?,
        ed: String?,
        group: String? = null
    ): LiveData<LibrarySearch> {
        val data = MutableLiveData<LibrarySearch>()
        val resources = getApplication<Application>().resources
        val share: String
        if (resources.getBoolean(R.bool.neoFlip)) {
            share = resources.getString(R.string.neoFlipUrlAcervoPesquisa)
        } else {
            share = resources.getString(R.string.neoFlipNDUrlAcervoPesquisa)
        }
        // Dates become service strings with a time appended, so a range spans whole days: the same
        // date given as start and end covers 00:00 through 23:59 of that day.
        var sStartDate: String? = null
        if (startDate != null) {
            sStartDate = DateUtil.formatServiceDefault(startDate) + " 00:00"
        }
        var sEndDate: String? = null
        if (endDate != null) {
            sEndDate = DateUtil.formatServiceDefault(endDate) + " 23:59"
        }

        // Arguments are positional and in a different order from this method's parameters (page,
        // order, books and dates come before share and the keywords), so any change must keep this
        // order matching the service declaration.
        MavenFlipApp.getService(1, getApplication())
            .getLibraryFreeSearch(ep, cd, page, order, books, sStartDate, sEndDate, share, keyWord, exactKeyword, exactKeywords, removeKeyword,ed, group)
            .enqueue(object : Callback<LibrarySearch> {
                override fun onResponse(response: Response<LibrarySearch>?, retrofit: Retrofit?) {
                    data.postValue(response?.body())
                }

                override fun onFailure(t: Throwable?) {
                    data.postValue(null)
                }
            })
        return data
    }

    fun getBooks(cd: String): LiveData<List<LibraryBookItem>> {
        val data = MutableLiveData<List<LibraryBookItem>>()
        val resources = this.getApplication<Application>().resources
        val share: String
        if (resources.getBoolean(R.bool.neoFlip)) {
            share = resources.getString(R.string.neoFlipUrlAcervoCadernos)
        } else {
            share = resources.getString(R.string.neoFlipNDUrlAcervoCadernos)
        }
        // Same fetch pattern as the other library calls, using the books endpoint for cd.
        MavenFlipApp.getService(1, getApplication())
            .getBooks(cd, share)
            .enqueue(object : Callback<List<LibraryBookItem>> {
                override fun onResponse(response: Response<List<LibraryBookItem>>?, retrofit: Retrofit?) {
                    data.postValue(response?.body())
                }

                override fun onFailure(t: Throwable?) {
                    data.postValue(null)
                }
            })
        return data
    }

    /**
     * Mock
     */
    private fun getMockLibraryEvent(): LiveData<List<LibraryEventItem>> {
        // Builds three fixed events with ids 1 to 3; the list reaches observers on the next
        // main-thread dispatch, not at return.
        val data = MutableLiveData<List<LibraryEventItem>>()
        val items = ArrayList<LibraryEventItem>()
        items.add(LibraryEventItem.fromData(1, "Teste1"))
        items.add(LibraryEventItem.fromData(2, "Teste 2"))
        items.add(LibraryEventItem.fromData(3, "Teste 3"))
        data.postValue(items)
        return data
    }

    private fun getMockLibraryEventEdition(): LiveData<List<LibraryEventEditionItem>> {
        val data = MutableLiveData<List<LibraryEventEditionItem>>()
        val items = ArrayList<LibraryEventEditionItem>()
        // The !! throws a NullPointerException if DateUtil.getDate returns null for the fixed date
        // string; the first and third entries are identical, so the list holds a duplicate.
        items.add(
            LibraryEventEditionItem.fromData(
                "",
                "51a6ce0252d8fa6e913524bdce8db490",
                "Capa",
                "https://flip.example/files/flip/DEMO/163348/up1/17214340923181_thumb.jpg",
                DateUtil.getDate("21/01/2024")!!,
                -1
            )
        );
        items.add(
            LibraryEventEditionItem.fromData(
                "",
                "accfa1212a61b379ba0b009549113863",
                "Capa",
                "https://cdn.flip.example/files/flip/DEMO/163349/up/17216056884091_normal.jpg",
                DateUtil.getDate("21/01/2024")!!,
                -1
            )
        );
        items.add(
            LibraryEventEditionItem.fromData(
                "",
                "51a6ce0252d8fa6e913524bdce8db490",
                "Capa",
                "https://flip.example/files/flip/DEMO/163348/up1/17214340923181_thumb.jpg",
                DateUtil.getDate("21/01/2024")!!,
                -1
            )
        );
        data.postValue(items)
        return data
    }
}
