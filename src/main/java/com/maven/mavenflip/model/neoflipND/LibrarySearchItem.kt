/*
 * Search result mapped by Gson, giving the shared issue fields their own JSON keys and adding text
 * from "texto".
 */
package com.maven.mavenflip.model.neoflipND

import com.google.gson.annotations.SerializedName
import java.util.Date

class LibrarySearchItem : IssueInterface {
    override var cd: String = ""
    @SerializedName("issueEd")
    override var ed: String = ""
    override var title: String = ""
    @SerializedName("cover_thumb")
    override var thumb: String = ""
    @SerializedName("dateOnTop")
    override var date: Date = Date()
    override var pageId: Int = -1

    @SerializedName("texto")
    var text: String = ""
}
