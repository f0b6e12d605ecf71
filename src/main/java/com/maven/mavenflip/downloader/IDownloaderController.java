package com.maven.mavenflip.downloader;

/**
 * A download queue of editions, by their database id.
 */
public interface IDownloaderController {

    boolean isDownloading();

    void createCheckAutoDownloadRunnable();

    void addIssueForDownload(int issueId);

    void restartDownload();

    /**
     * ImagePagesDownloader calls it to drop an edition it cancelled or failed.
     */
    void cancelDownloadIssue(int dbId);
}
