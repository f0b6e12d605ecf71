/*
 * Common fields that library edition and search items both implement.
 */
package com.maven.mavenflip.model.neoflipND

import java.util.Date

interface IssueInterface {
    var cd: String
    var ed: String
    var title: String
    var thumb: String
    var date: Date
    var pageId: Int
}
