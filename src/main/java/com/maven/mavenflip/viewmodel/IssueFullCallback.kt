/*
 * A Retrofit callback that turns an XML response into one Issue posted to the given LiveData. It
 * copies the body into memory, then reads the same bytes twice: once with IssuesXmlParser for the
 * issue, and once with PagesXmlParser for its indexes and pages. It posts null when the body is
 * missing, when no issue is parsed, or when the call fails. It uses postValue, so it can run on a
 * background thread.
 */
package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData

import com.maven.mavenflip.model.Issue
import com.maven.mavenflip.parser.IssuesXmlParser
import com.maven.mavenflip.parser.PagesXmlParser
import com.squareup.okhttp.ResponseBody

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream

import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

class IssueFullCallback(val result : MutableLiveData<Issue?>) : Callback<ResponseBody> {
    override fun onResponse(response: Response<ResponseBody>?, retrofit: Retrofit?) {
        val body = response?.body()
        if (body != null) {
            val parser = IssuesXmlParser()
            val input : InputStream = body.byteStream()
            // Buffered because the response stream can be read only once, and each parser needs
            // its own stream from the start.
            val output = ByteArrayOutputStream()
            input.use { input ->
                output.use { fileOut ->
                    input.copyTo(fileOut)
                }
            }

            val inputIssue: InputStream = ByteArrayInputStream(output.toByteArray())
            val inputPages: InputStream = ByteArrayInputStream(output.toByteArray())

            val lst = parser.parseXml(inputIssue)
            if (lst.size > 0) {
                // Only the first parsed issue is used. The page data from the second parse is
                // attached to it.
                val issue = lst.get(0)

                val pages = PagesXmlParser().parseXml(inputPages)
                issue.indexes = pages.indexes
                issue.pages = pages.pages

                result.postValue(issue)
            } else
                result.postValue(null)
        } else
            result.postValue(null)
    }

    override fun onFailure(t: Throwable?) {
        result.postValue(null)
    }
}
