package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.parser.IssuesXmlParser
import com.maven.mavenflip.parser.PagesXmlParser
import com.squareup.okhttp.ResponseBody

import java.io.ByteArrayInputStream

import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

/**
 * Posts the first edition of the XML body with its index and pages, stored in the database first
 * so that it has a dbId (a download can be queued with it), or null when there is no edition or
 * the request fails.
 */
class IssueCallback(val result: MutableLiveData<Issue?>, val app: MavenFlipApp) : Callback<ResponseBody> {
    override fun onResponse(response: Response<ResponseBody>?, retrofit: Retrofit?) {
        // Read into memory once, so that both parsers read the same bytes from the start.
        val bytes = response?.body()?.bytes()
        // Only the first edition is used. With no body, or no edition in it, issue stays null and
        // nothing is parsed further or saved.
        val issue = bytes?.let { IssuesXmlParser().parseXml(ByteArrayInputStream(it)).firstOrNull() }
        if (issue != null) {
            // A fresh stream over the same bytes, because the first parser has already read its
            // stream to the end.
            val pages = PagesXmlParser().parseXml(ByteArrayInputStream(bytes))
            issue.indexes = pages.indexes
            issue.pages = pages.pages
            // Runs before postValue, so any observer receives an issue that is already in the
            // database.
            app.datasourceWrite.saveIssue(issue)
        }
        result.postValue(issue)
    }

    override fun onFailure(t: Throwable?) {
        // A failed request stores nothing and posts null.
        result.postValue(null)
    }
}
