package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData

import com.maven.mavenflip.model.Videoteca

import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

/**
 * Posts the answer, or null when there is none (an error status) or the request fails.
 */
class VideotecaCallback(val result: MutableLiveData<MutableList<Videoteca>>) : Callback<List<Videoteca>> {
    override fun onResponse(response: Response<List<Videoteca>>?, retrofit: Retrofit?) {
        // The body is copied into a mutable list because the LiveData holds a MutableList. An
        // error status posts null.
        result.postValue(response?.body()?.toMutableList())
    }

    override fun onFailure(t: Throwable?) {
        result.postValue(null)
    }
}
