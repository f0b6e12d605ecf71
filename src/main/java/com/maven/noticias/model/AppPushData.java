package com.maven.noticias.model;

/**
 * Answer of the push install and authorize calls: a key, or a message when refused.
 */
public class AppPushData {

    private String message;
    /**
     * There are no setters, so both fields are filled only when an answer is read into this class.
     */
    private String chave;

    public String getMessage() {
        return message;
    }

    public String getChave() {
        return chave;
    }
}
