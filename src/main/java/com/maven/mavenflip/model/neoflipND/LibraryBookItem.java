package com.maven.mavenflip.model.neoflipND;

import com.google.gson.annotations.SerializedName;

/**
 * A section (caderno) of the publication, offered by the advanced library search.
 */
public class LibraryBookItem {

    /** JSON names this field "nome". */
    @SerializedName("nome")
    private String name;

    /**
     * Null when the JSON has no "nome".
     */
    public String getName() {
        return name;
    }
}
