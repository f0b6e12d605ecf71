/*
 * Models one edition inside a library event, filled either by Gson or by fromData, and turns lists
 * of them into Issue objects. Of its fields, only thumb reads a renamed JSON key, cover_thumb.
 */
package com.maven.mavenflip.model.neoflipND

import com.google.gson.annotations.SerializedName
import com.maven.mavenflip.model.Issue
import java.util.ArrayList
import java.util.Date

class LibraryEventEditionItem : IssueInterface {

    companion object {
        fun fromData(
            cd: String,
            ed: String,
            title: String,
            thumb: String,
            date: Date,
            pageId: Int
        ): LibraryEventEditionItem {
            return LibraryEventEditionItem().apply {
                this.cd = cd
                this.ed = ed
                this.title = title
                this.thumb = thumb
                this.date = date
                this.pageId = pageId
            }
        }

        /**
         * Presizes the result to the input and keeps its order, so an empty input gives an empty
         * list; pageId is not carried over.
         */
        fun convertToIssue(listFrom: List<LibraryEventEditionItem>): List<Issue> {
            val issueList: MutableList<Issue> =
                ArrayList<Issue>(listFrom.size)
            for (item in listFrom) {
                val issue = Issue()
                    .apply {
                        this.ed = item.ed
                        // The Date goes across as its millisecond time value.
                        this.data = item.date.time
                        this.titulo = item.title
                        this.capaedicao = item.thumb
                        this.cd = item.cd
                    }
                issueList.add(issue)
            }
            return issueList
        }
    }

    override var cd: String = ""
    override var ed: String = ""
    override var title: String = ""
    @SerializedName("cover_thumb")
    override var thumb: String = ""
    override var date: Date = Date()
    /**
     * Stays -1 unless the JSON or fromData supplies a page id.
     */
    override var pageId: Int = -1


}
