package com.maven.mavenflip.model;

import java.io.Serializable;

/**
 * One entry of an edition's index: a title and the page it starts on.
 */
public class Index implements Serializable {

    /**
     * Serializable because Issue, which is Serializable, holds a list of these.
     */
    private String title;
    private int pageId;
    /**
     * pageNumber is kept apart from pageId. One does not stand in for the other.
     */
    private int pageNumber;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }
}
