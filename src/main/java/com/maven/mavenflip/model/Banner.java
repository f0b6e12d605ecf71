/*
 * Plain data holder for a banner: seven fields, each with a getter and setter, with no checks and
 * no defaults beyond Java's.
 */
package com.maven.mavenflip.model;

/**
 * A banner of the catalogue: of the whole app, or of one publication.
 */
public class Banner {

    /**
     * Width and height stay 0 until set; nothing here checks that they are positive or that they
     * match src.
     */
    private int width;
    private int height;
    private String link;
    private String type;
    private String src;
    private String media;
    /**
     * Any of the strings may be null, since no setter replaces null.
     */
    private String html;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }
}
