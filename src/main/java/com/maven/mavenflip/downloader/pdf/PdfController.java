package com.maven.mavenflip.downloader.pdf;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.downloader.IDownloaderController;
import com.maven.mavenflip.events.EventDownloadUpdated;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.util.NetworkUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the page PDFs of editions, one edition at a time in the order asked. A queued
 * edition has status 10 in the database and 100 once all its pages are on disk; its progress is
 * posted as the sticky EventDownloadUpdated(ed, percent), 100 at the end and 0 when it stops
 * (cancelled or failed: its files are removed and its status goes back to 0).
 */
public class PdfController implements IDownloaderController {

    private final MavenFlipApp app;
    private final Repository datasource;
    /**
     * One thread, so editions download one after another in the order they were queued, and
     * download() never runs twice at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** The queued editions, the one downloading first. */
    private final List<Issue> queue = new ArrayList<>();

    public PdfController(MavenFlipApp app) {
        this.app = app;
        datasource = app.getDatasourceReadonly();
        // Editions still marked 10 from an earlier run are queued again as soon as the controller
        // exists.
        restartDownload();
    }

    @Override
    public synchronized boolean isDownloading() {
        return !queue.isEmpty();
    }

    /** Whether any edition is downloading or waiting. */
    public boolean hasDownload() {
        return isDownloading();
    }

    /** Whether the edition ed is downloading or waiting. */
    public synchronized boolean isDownloading(String ed) {
        for (Issue issue : queue)
            if (issue.getEd().equals(ed))
                return true;
        return false;
    }

    /** PDF editions are downloaded on request only: there are no automatic ones to check. */
    @Override
    public void createCheckAutoDownloadRunnable() {
    }

    @Override
    public synchronized void addIssueForDownload(int issueId) {
        Issue issue = datasource.getIssue(issueId);
        // An unknown id, or an edition already queued, is ignored, so a repeated request does not
        // download it twice.
        if (issue == null || isDownloading(issue.getEd()))
            return;
        // Wi-Fi only (settings): refused on another connection, as DownloaderController does.
        if (app.isOnline() && app.getConfig().isOnlyWifi() && NetworkUtil.getConnectivityStatus(app) != NetworkUtil.TYPE_WIFI) {
            Toast.makeText(app, "Download apenas em rede WIFI", Toast.LENGTH_LONG).show();
            // Posting 0 lets listeners show the edition as not downloading.
            post(issue, 0);
            return;
        }
        // Status 10 is stored before queueing so restartDownload can find the edition if the app
        // stops mid-download.
        issue.setDownloadStatus(10);
        datasource.updateIssueDownload(issue);
        queue.add(issue);
        executor.execute(() -> download(issue));
    }

    /** Queues again the editions left with status 10, e.g. by a download the app did not finish. */
    @Override
    public void restartDownload() {
        for (Issue issue : datasource.getAllIssueInDownloads())
            addIssueForDownload(issue.getDbId());
    }

    /** Takes the edition out of the queue; if it is downloading, it stops after its current page. */
    @Override
    public synchronized void cancelDownloadIssue(int dbId) {
        // i-- after a removal rechecks the element that moved into slot i, so every entry with
        // this dbId goes.
        for (int i = 0; i < queue.size(); i++)
            if (queue.get(i).getDbId() == dbId)
                queue.remove(i--);
    }

    private void download(Issue issue) {
        // Cancelled before its turn.
        if (!isDownloading(issue.getEd()))
            return;
        boolean done = false;
        try {
            List<Page> pages = PdfFileExecute.getPages(app, issue);
            // The queue is checked before each page, so a cancel takes effect after the page in
            // progress.
            for (int i = 0; i < pages.size() && isDownloading(issue.getEd()); i++) {
                // Percent done before page i: with 8 pages, i = 2 posts 25. 100 is only posted
                // after the loop.
                post(issue, i * 100 / pages.size());
                Page page = pages.get(i);
                PdfFileExecute.save(page.getPdf(), new File(PdfFileExecute.getPdfPath(app, page.getPdf(), issue.getEd())));
            }
            // Done only if the edition is still queued, i.e. it was not cancelled during the last
            // page.
            done = isDownloading(issue.getEd());
        } catch (IOException e) {
            Log.e("PdfController", "download de " + issue.getEd() + " falhou", e);
            // This runs on the executor thread, and a Toast must be shown from the main thread.
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(app, "Não foi possível baixar a edição.", Toast.LENGTH_LONG).show());
        }
        // It leaves the queue whatever the outcome, so isDownloading(ed) is false before the final
        // event is posted.
        cancelDownloadIssue(issue.getDbId());
        if (!done)
            PdfFileExecute.delete(PdfFileExecute.getEditionDir(app, issue.getEd()));
        issue.setDownloadStatus(done ? 100 : 0);
        issue.setDataDownload(done ? new Date().getTime() : 0);
        datasource.updateIssueDownloadShort(issue);
        post(issue, done ? 100 : 0);
    }

    private void post(Issue issue, int percent) {
        // Sticky, so a screen that subscribes later still gets the last percent.
        EventBus.getDefault().postSticky(new EventDownloadUpdated(issue.getEd(), percent));
    }
}
