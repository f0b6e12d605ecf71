package com.maven.mavenflip.downloader;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.downloader.pdf.PdfFileExecute;
import com.maven.mavenflip.events.EventDownloadUpdated;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Downloads the page images of the edition at the head of the controller's queue into the
 * edition's folder, posting its progress as the sticky EventDownloadUpdated. Cancelled, or failed
 * (it then cancels itself), it removes the files, puts the edition back to status 0 and hands the
 * queue back to the controller.
 */
public class ImagePagesDownloader extends AsyncTask<Void, Integer, Issue> {

    /** The dbId of the edition being downloaded. */
    public int id_notification = -1;

    /**
     * The application context, so the task does not hold an activity.
     */
    private final MavenFlipApp app;
    private final DownloaderController controller;
    private Issue issue;
    private boolean failed;

    public ImagePagesDownloader(Context context, DownloaderController controller) {
        this.app = (MavenFlipApp) context.getApplicationContext();
        this.controller = controller;
    }

    @Override
    protected Issue doInBackground(Void... params) {
        // Taken on the background thread. With none, onPostExecute hands null to finishDownload.
        issue = controller.getIssueToDownload();
        if (issue == null)
            return null;
        id_notification = issue.getDbId();
        try {
            List<Page> pages = PdfFileExecute.getPages(app, issue);
            // Cancellation is checked between pages, so a page already started is saved in full.
            for (int i = 0; i < pages.size() && !isCancelled(); i++) {
                // Percent before each page: page 3 of 8 gives 3 * 100 / 8 = 37. An empty list
                // posts nothing here; 100 comes from onPostExecute.
                publishProgress(i * 100 / pages.size());
                String image = pages.get(i).getThumb();
                PdfFileExecute.save(image, new File(PdfFileExecute.getPdfPath(app, image, issue.getEd())));
            }
        } catch (IOException e) {
            Log.e("ImagePagesDownloader", "download de " + issue.getEd() + " falhou", e);
            // An interrupted read of a cancelled task is no failure.
            failed = !isCancelled();
            // After cancel, AsyncTask runs onCancelled instead of onPostExecute, so the cleanup
            // there runs.
            cancel(false);
        }
        return issue;
    }

    @Override
    protected void onProgressUpdate(Integer... percent) {
        EventBus.getDefault().postSticky(new EventDownloadUpdated(issue.getEd(), percent[0]));
    }

    @Override
    protected void onPostExecute(Issue result) {
        controller.finishDownload(result);
        if (result != null)
            EventBus.getDefault().postSticky(new EventDownloadUpdated(result.getEd(), 100));
    }

    @Override
    protected void onCancelled(Issue result) {
        if (failed)
            Toast.makeText(app, "Não foi possível baixar a edição.", Toast.LENGTH_LONG).show();
        PdfFileExecute.delete(PdfFileExecute.getEditionDir(app, issue.getEd()));
        issue.setDownloadStatus(0);
        app.getDatasourceWrite().updateIssueDownloadShort(issue);
        EventBus.getDefault().postSticky(new EventDownloadUpdated(issue.getEd(), 0));
        // A failed edition leaves the queue too; then the next one starts.
        controller.cancelDownloadIssue(issue.getDbId());
        // Called only after the edition has left the queue, so the next edition is the one that
        // starts.
        controller.finishDownload(null);
    }
}
