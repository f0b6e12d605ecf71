/*
 * Event entry with an id and a name whose JSON key is "nome"; fromData builds one directly.
 */
package com.maven.mavenflip.model.neoflipND

import com.google.gson.annotations.SerializedName

class LibraryEventItem {

    companion object{
        fun fromData(id: Int, name: String): LibraryEventItem{
            return LibraryEventItem().apply {
                this.id = id
                this.name = name
            }
        }
    }

    var id: Int = 0
    @SerializedName("nome")
    var name: String = ""
}
