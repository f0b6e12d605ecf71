package com.maven.mavenflip.events;

/**
 * Posted sticky when the catalogue has been loaded and stored.
 */
public class EventUpdatedCompleted {
}
