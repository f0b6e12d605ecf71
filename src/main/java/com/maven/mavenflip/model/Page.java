package com.maven.mavenflip.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of an edition: its id on the server, its 1-based number, the URL of its PDF and its
 * thumbnail, and the words on it (text items) for the search.
 */
public class Page implements Serializable {

    /**
     * Serializable, like TextItemSearch, so a Page can travel inside a Serializable Issue.
     */
    private int dbId;
    private String ed;
    private int pageId;
    private int pageNumber;
    /**
     * The PDF's URL. Its last path segment names the stored file.
     */
    private String pdf;
    private String thumb;
    /**
     * No setter: words are added through the list getTextItems returns.
     */
    private List<TextItemSearch> textItems = new ArrayList<>();

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public String getEd() {
        return ed;
    }

    public void setEd(String ed) {
        this.ed = ed;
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

    public String getPdf() {
        return pdf;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public List<TextItemSearch> getTextItems() {
        return textItems;
    }
}
