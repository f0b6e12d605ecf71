/*
 * Loads the media list for a cd from a caller-supplied URL through the client from getService(0,
 * ...), and exposes it as a LiveData that is filled once the asynchronous call completes. A
 * response without a body and a network failure both post null, so observers should treat null as
 * "no media available".
 */
package com.maven.mavenflip.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.model.neoFlip.NeoFlipMedia
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

class NeoFlipMediaViewModel(application: Application) : AndroidViewModel(application) {
    fun getMediaList(cd: String, url: String): LiveData<List<NeoFlipMedia>> {
        val data = MutableLiveData<List<NeoFlipMedia>>()
        MavenFlipApp.getService(0, getApplication()).getMedia(cd, url).enqueue(object : Callback<List<NeoFlipMedia>> {
            override fun onResponse(response: Response<List<NeoFlipMedia>>?, retrofit: Retrofit?) {
                if(response?.body() != null) {
                    data.postValue(response.body())
                } else {
                    data.postValue(null)
                }
            }

            override fun onFailure(t: Throwable?) {
                data.postValue(null)
            }
        })
        return data
    }
}
