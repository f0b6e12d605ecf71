package com.maven.mavenflip.model.neoflipND

import java.io.Serializable
import java.util.Date

/**
 * The fields of the advanced library search, handed to the library as the "advancedBag" argument.
 * terms holds, in order: keyword, exact phrase, all of these words, none of these words.
 */
class LibraryAdvancedBag(
    var terms: List<String>,
    var order: String?,
    var book: String?,
    var date1: Date?,
    var date2: Date?
) : Serializable
