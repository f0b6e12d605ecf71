package com.maven.mavenflip.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A publication of the catalogue with the editions listed under it.
 */
public class PublishIssue extends Publish {

    /**
     * Final and never null. Editions are added through getEditions().
     */
    private final List<Issue> editions = new ArrayList<>();

    public List<Issue> getEditions() {
        return editions;
    }
}
