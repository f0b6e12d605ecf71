package com.maven.mavenflip.model.neoflipND

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * An article ("matéria") of an edition in text mode, read from the service's XML, kept in the
 * cache as JSON and handed to its detail as a Parcelable. ed is the section (editoria) and page
 * the number of the page it is on.
 */
@Serializable
@Root(name = "materia", strict = false)
class Subject(
    @field:Element(name = "editoria", required = false) var ed: String = "",
    @field:Element(name = "titulo", required = false) var title: String = "",
    @field:Element(name = "texto", required = false) var text: String = "",
    @field:Element(name = "autor", required = false) var author: String = "",
    @field:Element(name = "email", required = false) var email: String = "",
    @field:Element(name = "pagina", required = false) var page: String = ""
) : Parcelable {

    /**
     * The text in one paragraph, for the list's rows.
     */
    val textFormatted: String
        get() = text.trim().replace(Regex("\\s+"), " ")

    override fun describeContents(): Int = 0

    /**
     * The fields must be written in the order createFromParcel reads them back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(ed)
        dest.writeString(title)
        dest.writeString(text)
        dest.writeString(author)
        dest.writeString(email)
        dest.writeString(page)
    }

    /**
     * Named CREATOR because Android looks for a static CREATOR field to rebuild a Parcelable.
     */
    companion object CREATOR : Parcelable.Creator<Subject> {
        /**
         * ?: "" turns a null read into "", so every field stays non-null, as the constructor
         * defaults are.
         */
        override fun createFromParcel(source: Parcel): Subject = Subject(
            source.readString() ?: "", source.readString() ?: "", source.readString() ?: "",
            source.readString() ?: "", source.readString() ?: "", source.readString() ?: ""
        )

        override fun newArray(size: Int): Array<Subject?> = arrayOfNulls(size)
    }
}
