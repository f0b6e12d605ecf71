package com.maven.mavenflip.viewmodel

import androidx.lifecycle.LiveData
import com.maven.mavenflip.waitFor

/** The value a view model posts once the server has answered (or the call failed). */
fun <T> LiveData<T>.answer(): T? {
    // A flag, since a posted null must still end the wait.
    var posted = false
    var value: T? = null
    observeForever { value = it; posted = true }
    waitFor { posted }
    return value
}
