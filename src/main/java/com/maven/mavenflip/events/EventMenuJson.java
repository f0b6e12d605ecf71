package com.maven.mavenflip.events;

/**
 * Posted when a publication's edition categories (JSON) have been fetched.
 */
public class EventMenuJson {

    /**
     * The JSON as text. This class does not parse it.
     */
    public final String menuJson;

    public EventMenuJson(String menuJson) {
        this.menuJson = menuJson;
    }
}
