package com.maven.mavenflip.model.neoflipND

/**
 * A favourite edition (page -1) or page, as stored in the favorites table.
 */
data class Favorite(
    val cd: String?,
    val ed: String,
    val page: Int,
    val imageUrl: String?,
    val date: Long,
    val title: String?
)
