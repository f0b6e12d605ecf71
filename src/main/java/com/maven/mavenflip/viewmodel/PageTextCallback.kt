package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData

import com.squareup.okhttp.ResponseBody

import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

/**
 * Posts the body as text, or null when there is no body or the request fails.
 */
class PageTextCallback(val result: MutableLiveData<String>) : Callback<ResponseBody> {
    override fun onResponse(response: Response<ResponseBody>?, retrofit: Retrofit?) {
        // string() reads the whole body into memory and closes it. Large bodies are held entirely
        // as text.
        result.postValue(response?.body()?.string())
    }

    override fun onFailure(t: Throwable?) {
        result.postValue(null)
    }
}
