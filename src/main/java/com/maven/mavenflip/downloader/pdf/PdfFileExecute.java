package com.maven.mavenflip.downloader.pdf;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.parser.IssuesXmlParser;
import com.maven.mavenflip.parser.PagesXmlParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * The files of the downloaded editions: each edition in its own folder of the app's downloads,
 * getExternalFilesDir(DIRECTORY_DOWNLOADS)/ed, each page under the last segment of its URL.
 */
public class PdfFileExecute {

    public static File getEditionDir(Context context, String ed) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ed);
    }

    /**
     * pdfName is the page's URL, as the edition document gives it.
     */
    public static String getPdfPath(Context context, String pdfName, String ed) {
        // Only the last URL segment names the file, so within one edition each page's URL must end
        // in a different name.
        return new File(getEditionDir(context, ed), Uri.parse(pdfName).getLastPathSegment()).getPath();
    }

    /**
     * The stored pages of the edition; without them, those of its edition document, which is
     * stored with them (it gives what the catalogue leaves out, e.g. the edition's id). Blocks: not
     * for the main thread.
     */
    public static List<Page> getPages(MavenFlipApp app, Issue issue) throws IOException {
        // The network is used only when no pages are stored for this edition.
        List<Page> pages = app.getDatasourceReadonly().getAllPage(issue.getDbId(), false);
        if (pages.isEmpty()) {
            // An edition without its own cd uses the app's cd resource.
            String cd = issue.getCd() != null ? issue.getCd() : app.getString(R.string.cd);
            // Kept in memory because two parsers each read the whole document.
            ByteArrayOutputStream document = new ByteArrayOutputStream();
            try (InputStream in = open(app.getString(R.string.urlWebservicePublish) + "?cd=" + cd + "&ed=" + issue.getEd())) {
                copy(in, document);
            }
            List<Issue> found = new IssuesXmlParser().parseXml(new ByteArrayInputStream(document.toByteArray()));
            // If the document names no edition, the given issue is saved with the pages instead.
            Issue full = found.isEmpty() ? issue : found.get(0);
            full.setPages(new PagesXmlParser().parseXml(new ByteArrayInputStream(document.toByteArray())).getPages());
            // Saved so the next call finds the pages in the database.
            app.getDatasourceWrite().saveIssue(full);
            pages = full.getPages();
        }
        // With no pages this is a failure, so download() removes the folder and resets the status.
        if (pages.isEmpty())
            throw new IOException("edição sem páginas: " + issue.getEd());
        return pages;
    }

    /** Writes the file at url into file. Blocks: not for the main thread. */
    public static void save(String url, File file) throws IOException {
        // Creates the edition folder when its first page is saved.
        file.getParentFile().mkdirs();
        try (InputStream in = open(url); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read with a non-empty buffer returns at least 1 byte or -1 at the end, so > 0 stops only
        // at end of stream.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
    }

    /** Removes the folder of an edition and its files. */
    public static void delete(File dir) {
        // Removes only the files directly in the folder. listFiles gives null if the folder does
        // not exist.
        File[] files = dir.listFiles();
        if (files != null)
            for (File file : files)
                file.delete();
        dir.delete();
    }

    private static InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Any status but 200 fails, so an error page is never saved as a PDF.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + connection.getResponseCode() + " em " + url);
        return connection.getInputStream();
    }
}
