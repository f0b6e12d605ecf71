package com.maven.mavenflip.model.neoflipND;

/**
 * One offer of the subscriber club: its title and the page that shows it.
 */
public class CardClubItem {

    private String title;
    /**
     * No setters. Values come only from a reader that writes fields directly.
     */
    private String link;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }
}
