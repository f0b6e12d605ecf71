package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData

import com.maven.mavenflip.model.neoflipND.AppModel
import com.maven.mavenflip.model.neoflipND.Subject

import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

/**
 * Posts the articles the text-mode service sent (an empty list when it sent none), or null when
 * there is no body or the request fails.
 */
class ArticlesCallback(val articles : MutableLiveData<List<Subject>>) : Callback<AppModel> {
    override fun onResponse(response: Response<AppModel>?, retrofit: Retrofit?) {
        val body = response?.body()
        // A body without subjects posts an empty list. Observers can therefore tell "none" from a
        // failure, which posts null.
        if (body != null)
            articles.postValue(body.subjects ?: listOf())
        else
            articles.postValue(null)
    }

    override fun onFailure(t: Throwable?) {
        // postValue can be called from any thread.
        articles.postValue(null)
    }
}
