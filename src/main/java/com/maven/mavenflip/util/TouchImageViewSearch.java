/*
 * setTextItemSearch looks up the hit's page in the read-only datasource and hands Glide either the
 * local file or the thumb URL. After the superclass paints the image, onDraw draws the hit
 * rectangle in translucent yellow on each redraw.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.downloader.pdf.PdfFileExecute;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.TextItemSearch;

import java.io.File;

/**
 * The image of the page of a word search's hit, with the hit's rectangle marked over it (in the
 * image's coordinates): the downloaded image when there is one, else the server's.
 */
public class TouchImageViewSearch extends AppCompatImageView {

    private final Paint paint = new Paint();
    private TextItemSearch item;

    public TouchImageViewSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An alpha of 90 out of 255 lets the page show through the mark.
        paint.setColor(Color.argb(90, 255, 200, 0));
    }

    public void setTextItemSearch(TextItemSearch item) {
        this.item = item;
        MavenFlipApp app = (MavenFlipApp) getContext().getApplicationContext();
        Page page = app.getDatasourceReadonly().getPageById(item.getPageid());
        // The local path is built from the thumb and the edition. When no such regular file
        // exists, isFile() is false and Glide loads the thumb as given.
        File file = new File(PdfFileExecute.getPdfPath(app, page.getThumb(), page.getEd()));
        Glide.with(this).load(file.isFile() ? file : page.getThumb()).into(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no item set, or before Glide has delivered a drawable, only the image is drawn.
        if (item != null && getDrawable() != null) {
            canvas.save();
            // The image matrix maps the item's image coordinates to view pixels, so the mark takes
            // the same scale and offset as the drawable. save and restore keep that matrix from
            // affecting any later drawing.
            canvas.concat(getImageMatrix());
            canvas.drawRect(item.getX(), item.getY(), item.getX() + item.getWidth(), item.getY() + item.getHeight(), paint);
            canvas.restore();
        }
    }
}
