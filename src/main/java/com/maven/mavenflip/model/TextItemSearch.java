package com.maven.mavenflip.model;

import java.io.Serializable;

/**
 * A piece of text on a page and its rectangle, as found by the word search. pageid is the page's
 * database id.
 */
public class TextItemSearch implements Serializable {

    /**
     * pageid holds Page.dbId, not Page.pageId.
     */
    private int pageid;
    private String text;
    /**
     * x, y, width and height hold the rectangle exactly as the search gave it. No scaling is
     * applied here.
     */
    private int x;
    private int y;
    private int width;
    private int height;

    public int getPageid() {
        return pageid;
    }

    public void setPageid(int pageid) {
        this.pageid = pageid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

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
}
