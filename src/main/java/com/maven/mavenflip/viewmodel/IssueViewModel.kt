/*
 * Builds web-service requests for issues, pages, the video library and the club card. Each method
 * creates a new LiveData, enqueues an asynchronous call from MavenFlipApp.getService(1, ...), and
 * hands the LiveData to a callback that fills it later. Because each call returns its own
 * LiveData, observers of an earlier result never see later calls. getIssues is the exception: it
 * reads the local datasource synchronously.
 */
package com.maven.mavenflip.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.model.Videoteca
import com.maven.mavenflip.model.VideotecaCategory
import com.maven.mavenflip.model.neoflipND.CardClub
import com.maven.mavenflip.model.neoflipND.CardClubUserData
import java.net.URLEncoder

class IssueViewModel(application: Application) : AndroidViewModel(application) {

    fun getPageText(url: String): LiveData<String> {
        val callback = MutableLiveData<String>()
        // Fetches the given URL as is; PageTextCallback turns the response into the posted String.
        val call = MavenFlipApp.getService(1, getApplication()).getGeneric(url)
        call.enqueue(PageTextCallback(callback))
        return callback
    }

    fun getIssuesByUrl(url: String) : LiveData<MutableList<Issue>> {
        val callback = MutableLiveData<MutableList<Issue>>()
        val call = MavenFlipApp.getService(1, getApplication()).getGeneric(url)
        call.enqueue(IssuesByUrlCallback(callback))
        return callback
    }

    fun getIssues() : List<Issue> {
        val app = getApplication<Application>() as MavenFlipApp
        // Runs on the caller's thread against the local datasource; it makes no network request.
        return app.datasourceReadonly.allIssue
    }

    /*
     * Carrega uma edição com suas páginas
     */
    fun getIssueFull(cd: String, ed: String) : LiveData<Issue?> {
        // cd and ed are appended as given without encoding, so callers must pass values that
        // already fit in a query string.
        val callback = MutableLiveData<Issue?>()
        val url = getApplication<Application>().resources.getString(R.string.urlWebservicePublish) + "?cd=" + cd + "&ed=" + ed
        val call = MavenFlipApp.getService(1, getApplication()).getGeneric(url)
        call.enqueue(IssueFullCallback(callback))
        return callback
    }

    /*
     * Carrega uma edição
     */
    fun getIssue(ed: String) : LiveData<Issue?> {
        val callback = MutableLiveData<Issue?>()
        // Unlike getIssueFull, cd comes from resources. The response goes to IssueCallback, which
        // also receives the application.
        val cd = getApplication<Application>().resources.getString(R.string.cd)
        val url = getApplication<Application>().resources.getString(R.string.urlWebservicePublish) + "?cd=" + cd  + "&ed=" + ed
        val call = MavenFlipApp.getService(1, getApplication()).getGeneric(url)
        call.enqueue(IssueCallback(callback, getApplication()))
        return callback
    }

    fun getIssueYear(ano: String) : LiveData<MutableList<Issue>> {
        val callback = MutableLiveData<MutableList<Issue>>()
        val cd = getApplication<Application>().resources.getString(R.string.cd)
        // Same base URL, but it filters by the ano parameter instead of ed.
        val url = getApplication<Application>().resources.getString(R.string.urlWebservicePublish) + "?cd=" + cd  + "&ano=" + ano
        val call = MavenFlipApp.getService(1, getApplication()).getGeneric(url)
        call.enqueue(IssueYearCallback(callback))
        return callback
    }

    /*
     * Paginas de uma edição
     */
    fun getPages(cd: String, ed: String) : LiveData<Issue?> {
        val callback = MutableLiveData<Issue?>()
        // Same base URL as getIssueFull, but the response goes to PagesCallback.
        var url = getApplication<Application>().resources.getString(R.string.urlWebservicePublish) + "?cd=" + cd + "&ed=" + ed

        val flagSendUsername = getApplication<Application>().resources.getString(R.string.send_username_to_service)
        // The username is added only when the resource flag is exactly "true" and the stored USER
        // value is non-empty. It is URL-encoded as UTF-8, so "ana silva" becomes "ana+silva".
        if (flagSendUsername == "true") {
            val datasourceReadonly = (getApplication<Application>() as MavenFlipApp).datasourceReadonly
            val username = datasourceReadonly.getConfig("USER")
            if (username.isNotEmpty())
                url += "&username=${URLEncoder.encode(username, "UTF-8")}"
        }

        val call = MavenFlipApp.getService(1, getApplication()).getGeneric(url)
        call.enqueue(PagesCallback(callback))
        return callback
    }

    /*
     * Obtem lista da videoteca
     */
    fun getVideoteca(page : Int, idCategory: Int?, uri: String) : LiveData<MutableList<Videoteca>> {
        val app = getApplication<Application>()
        val callback = MutableLiveData<MutableList<Videoteca>>()
        val cd = app.resources.getString(R.string.newLayoutIssueEP)
        // A null category is sent as "0"; the page number is sent as a string.
        val category: String = idCategory?.toString() ?: "0"
        val call = MavenFlipApp.getService(1, app).getVideoteca(uri, cd, "S", page.toString(), category)
        call.enqueue(VideotecaCallback(callback))
        return callback
    }

    /*
     * Obtem lista da categoria da videoteca
     */
    fun getVideotecaCategory(uri: String) : LiveData<MutableList<VideotecaCategory>> {
        val app = getApplication<Application>()
        val callback = MutableLiveData<MutableList<VideotecaCategory>>()
        val cd = app.resources.getString(R.string.newLayoutIssueEP)
        val call = MavenFlipApp.getService(1, app).getVideotecaCategory(uri, cd, "S")
        call.enqueue(VideotecaCategoryCallback(callback))
        return callback
    }

    /*
     * Obtem os dados para a carteirinha do clube
     */
    fun getCardClub(cd: String, cpf: String?, title: String?) : LiveData<CardClub?> {
        val app = getApplication<Application>()
        val neoFlip = app.resources.getBoolean(R.bool.neoFlip)
        // The neoFlip boolean resource picks which of two club URLs to call.
        val uri = app.resources.getString(if (neoFlip) R.string.neoFlipUrlClubeAssinante else R.string.neoFlipNDUrlClubeAssinante)

        val callback = MutableLiveData<CardClub?>()
        // The service takes title before cpf, the opposite of this method's parameter order; null
        // cpf or title are passed on unchanged.
        val call = MavenFlipApp.getService(1, app).getCardClub(cd, title, cpf, uri)
        call.enqueue(CardClubCallback(callback))
        return callback
    }

    /*
     * Obtem os dados a carteirinha do clube a partir do CPF
     */
    fun getCardClubUserData(cd: String, cpf: String?) : LiveData<CardClubUserData?> {
        val app = getApplication<Application>()
        val neoFlip = app.resources.getBoolean(R.bool.neoFlip)
        val uri = app.resources.getString(if (neoFlip) R.string.neoFlipUrlCPFDados else  R.string.neoFlipNDUrlCPFDados)

        val callback = MutableLiveData<CardClubUserData?>()
        // Here the URL goes before cpf, unlike in getCardClub.
        val call = MavenFlipApp.getService(1, app).getCardClubUserData(cd, uri, cpf)
        call.enqueue(CardClubUserDataCallback(callback))
        return callback
    }
}
