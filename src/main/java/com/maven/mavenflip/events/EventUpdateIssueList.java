package com.maven.mavenflip.events;

/**
 * Posted when an edition is queued for download, so edition lists refresh.
 */
public class EventUpdateIssueList {
}
