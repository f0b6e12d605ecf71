package com.maven.mavenflip.model.neoflipHarpers

import kotlinx.serialization.Serializable

/**
 * kotlinx serialization reads these fields; defaults apply when a key is absent. The news API's
 * answers are read by Gson, and a news is handed to its detail screen in a Bundle.
 */
@Serializable
class News : java.io.Serializable {

    var id: Int = 0

    var title: String = ""

    var text: String = ""

    var imgCover: String = ""
}
