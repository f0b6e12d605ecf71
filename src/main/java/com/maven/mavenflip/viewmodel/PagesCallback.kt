package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData

import com.maven.mavenflip.model.Issue
import com.squareup.okhttp.ResponseBody

import retrofit.Callback

/**
 * An edition with its index and pages, read as IssueFullCallback reads it.
 */
class PagesCallback(result: MutableLiveData<Issue?>) :
    Callback<ResponseBody> by IssueFullCallback(result)
