package com.maven.noticias.model;

/**
 * A label of the news API (GET labels), kept in the labels table.
 */
public class Labels {

    private String id;
    private String name;
    private String value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Prints as name=value. A null field prints as "null".
        return name + "=" + value;
    }
}
