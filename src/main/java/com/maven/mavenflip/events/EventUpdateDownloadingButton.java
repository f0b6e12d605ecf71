package com.maven.mavenflip.events;

/**
 * Posted when a download could not start, so download buttons show their idle state again.
 */
public class EventUpdateDownloadingButton {
}
