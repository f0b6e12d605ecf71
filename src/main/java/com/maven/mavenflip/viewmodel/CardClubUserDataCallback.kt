package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData

import com.maven.mavenflip.model.neoflipND.CardClubUserData

import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

/**
 * Posts the answer, or null when there is none (an error status) or the request fails.
 */
class CardClubUserDataCallback(val result: MutableLiveData<CardClubUserData?>) : Callback<CardClubUserData> {
    /**
     * A null response and a null body both post null, so observers see an error status and a
     * missing member alike.
     */
    override fun onResponse(response: Response<CardClubUserData>?, retrofit: Retrofit?) {
        result.postValue(response?.body())
    }

    /**
     * postValue rather than setValue, because this callback may run off the main thread.
     */
    override fun onFailure(t: Throwable?) {
        result.postValue(null)
    }
}
