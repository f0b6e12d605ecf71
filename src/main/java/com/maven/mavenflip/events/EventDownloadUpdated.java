package com.maven.mavenflip.events;

/**
 * Posted sticky while an edition downloads: its ed and the percent done, 100 at the end.
 */
public class EventDownloadUpdated {

    public final String ed;
    /**
     * 0 to 100. It is 0 at the first page, and also when the download stopped or was refused.
     */
    public final int percent;

    public EventDownloadUpdated(String ed, int percent) {
        this.ed = ed;
        this.percent = percent;
    }
}
