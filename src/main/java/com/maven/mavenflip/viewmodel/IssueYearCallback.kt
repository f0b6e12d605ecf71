package com.maven.mavenflip.viewmodel

import androidx.lifecycle.MutableLiveData

import com.maven.mavenflip.model.Issue
import com.squareup.okhttp.ResponseBody

import retrofit.Callback

/**
 * The editions of a year, read as IssuesByUrlCallback reads any list of editions.
 */
class IssueYearCallback(result: MutableLiveData<MutableList<Issue>>) :
    Callback<ResponseBody> by IssuesByUrlCallback(result)
