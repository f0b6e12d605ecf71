/*
 * Holds one page of results; totalPages stays 0 and listIssue stays empty until a reader fills
 * them.
 */
package com.maven.mavenflip.model.neoflipND;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the library search: {"totalPages":…,"listIssue":[…]}.
 */
public class LibrarySearch {

    private int totalPages;
    private List<LibrarySearchItem> listIssue = new ArrayList<>();

    public int getTotalPages() {
        return totalPages;
    }

    public List<LibrarySearchItem> getListIssue() {
        return listIssue;
    }
}
