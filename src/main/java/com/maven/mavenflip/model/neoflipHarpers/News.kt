package com.maven.mavenflip.model.neoflipHarpers

import kotlinx.serialization.Serializable

/**
 * kotlinx serialization reads these fields; defaults apply when a key is absent.
 */
@Serializable
class News {

    var id: Int = 0

    var title: String = ""

    var text: String = ""

    var imgCover: String = ""
}
