package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData

import com.maven.mavenflip.model.neoflipND.CardClub

import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

/**
 * Posts the answer, or null when there is none (an error status) or the request fails.
 */
class CardClubCallback(val result: MutableLiveData<CardClub?>) : Callback<CardClub> {
    /**
     * A null response and a null body both post null, so observers cannot tell an error status
     * from an empty answer.
     */
    override fun onResponse(response: Response<CardClub>?, retrofit: Retrofit?) {
        result.postValue(response?.body())
    }

    /**
     * postValue rather than setValue, because this callback may run off the main thread.
     */
    override fun onFailure(t: Throwable?) {
        result.postValue(null)
    }
}
