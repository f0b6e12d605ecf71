package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData

import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.parser.IssuesXmlParser
import com.squareup.okhttp.ResponseBody

import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

/**
 * Posts the editions of the XML body (empty when it has none), or null when there is no body or
 * the request fails.
 */
class IssuesByUrlCallback(val result: MutableLiveData<MutableList<Issue>>) : Callback<ResponseBody> {
    override fun onResponse(response: Response<ResponseBody>?, retrofit: Retrofit?) {
        // use closes the body stream even if the parser throws. A null body skips parsing and
        // posts null instead of an empty list.
        result.postValue(response?.body()?.byteStream()?.use { IssuesXmlParser().parseXml(it) })
    }

    override fun onFailure(t: Throwable?) {
        result.postValue(null)
    }
}
