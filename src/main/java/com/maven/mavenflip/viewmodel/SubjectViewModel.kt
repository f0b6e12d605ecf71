/*
 * Keeps subject lists for the app. getArticles starts an asynchronous Retrofit request and returns
 * a LiveData that ArticlesCallback fills later. cache stores a list as JSON in a "subjects" file
 * under the cache directory, and positionCache stores an int in the "subject" shared preferences.
 * cache must be set before it is read, because readText throws when the file does not exist.
 */
package com.maven.mavenflip.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipND.Subject
import com.maven.mavenflip.util.DateUtil
import com.maven.noticias.services.retro.MultiBuilderRetrofit
import java.io.File
import java.util.Date
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SubjectViewModel(application: Application) : AndroidViewModel(application) {
    var editionPageChanged = MutableLiveData<Int>()

    var cache : List<Subject>
    set(list){
        // Each write replaces the whole file. Each read decodes the file again, so no list is kept
        // in memory.
        File(getApplication<Application>().applicationContext.cacheDir, "subjects").writeText(Json.encodeToString(list))
    }

    get() {
        return Json.decodeFromString(File(getApplication<Application>().applicationContext.cacheDir, "subjects").readText())
    }

    var positionCache : Int
    get() {
        // Returns 0 when no position has been stored yet.
        return getApplication<Application>().applicationContext.getSharedPreferences("subject", Context.MODE_PRIVATE).getInt("subject_position", 0)
    }

    set(position) {
        // commit writes synchronously, so the caller waits until the value is saved.
        getApplication<Application>().applicationContext.getSharedPreferences("subject", Context.MODE_PRIVATE).edit()
            .putInt("subject_position", position)
            .commit()
    }

     fun getArticles(date: Date, idEdition: String): LiveData<List<Subject>> {
         val articles: MutableLiveData<List<Subject>> = MutableLiveData()

         val tenantId = getApplication<Application>().resources.getString(R.string.cd)
         val formattedDate = DateUtil.formatServiceArticle(date)
         val isE360 = getApplication<Application>().resources.getBoolean(R.bool.neoFlip)
         // The neoFlip boolean resource decides which URL resource the request uses.
         val url = getApplication<Application>().resources.getString(
             if (isE360) {
                 R.string.neoFlipUrlModoTexto
             } else {
                 R.string.neoFlipNDUrlMaterias
             }
         )

         // enqueue returns at once, so articles has no value until ArticlesCallback sets one.
         MultiBuilderRetrofit.buildXmlConverter(getApplication<Application>())
             .getSubjects(url, tenantId, formattedDate, idEdition)
             .enqueue(ArticlesCallback(articles))

         return articles
    }
}
