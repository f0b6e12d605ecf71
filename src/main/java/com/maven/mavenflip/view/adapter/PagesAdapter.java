package com.maven.mavenflip.view.adapter;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.downloader.pdf.PdfFileExecute;
import com.maven.mavenflip.model.Page;

import java.io.File;

/**
 * The page images of App.pages: the downloaded file of a page when there is one, else its image
 * on the server.
 */
public class PagesAdapter extends RecyclerView.Adapter<PagesAdapter.Holder> {

    /** A page was shown from the server: the download controller refreshes the pages when it ends. */
    public static boolean downloadingPage;
    /** A page has been shown. */
    public static boolean webviewSuccess;
    /** The pages are shown again after their download. */
    public static boolean updatingPage;

    private final MavenFlipApp app;

    public PagesAdapter(MavenFlipApp app) {
        this.app = app;
        // Reset for each new adapter, that is each reader opened; updatingPage is left as it is.
        downloadingPage = false;
        webviewSuccess = false;
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(ImageView view) {
            super(view);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(parent.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Page page = app.pages.get(position);
        File file = new File(PdfFileExecute.getPdfPath(app, page.getThumb(), page.getEd()));
        // Or-ed, so once any page came from the server it stays true until the next adapter.
        downloadingPage |= !file.isFile();
        // The downloaded file when present, else the image URL.
        Glide.with(holder.itemView).load(file.isFile() ? file : page.getThumb()).into((ImageView) holder.itemView);
        webviewSuccess = true;
        // Cleared at the first bind after the pages are shown again.
        updatingPage = false;
    }

    @Override
    public int getItemCount() {
        // Null pages give an empty pager.
        return app.pages == null ? 0 : app.pages.size();
    }
}
