/*
 * Stand-in for the PDF view of com.github.mhiew:android-pdf-viewer (package
 * com.github.barteksc.pdfviewer), whose native pdfium renderer cannot load under Robolectric on a
 * JVM. Only the members the app calls: it reads the document, counts its pages (the "/Type /Page"
 * objects in its bytes) and draws the current page plainly, a white page with its number.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTapListener onTapListener;
    private int pageCount;
    private int currentPage;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(stream);
    }

    public Configurator fromFile(File file) {
        try {
            return new Configurator(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            return new Configurator(null);
        }
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void jumpTo(int page) {
        currentPage = Math.max(0, Math.min(page, pageCount - 1));
        invalidate();
    }

    /** Every page is drawn at the view's width: this only moves to the page. */
    public void fitToWidth(int page) {
        jumpTo(page);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && onTapListener != null)
            return onTapListener.onTap(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.LTGRAY);
        if (pageCount == 0)
            return;
        float margin = getWidth() / 20f;
        float height = Math.min(getHeight() - 2 * margin, (getWidth() - 2 * margin) * 842 / 595f);
        paint.setColor(Color.WHITE);
        canvas.drawRect(margin, margin, getWidth() - margin, margin + height, paint);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(getWidth() / 12f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText((currentPage + 1) + " / " + pageCount, getWidth() / 2f, margin + height / 2, paint);
    }

    public class Configurator {

        private final InputStream stream;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnTapListener onTapListener;

        private Configurator(InputStream stream) {
            this.stream = stream;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoadCompleteListener = listener;
            return this;
        }

        public Configurator onTap(OnTapListener listener) {
            onTapListener = listener;
            return this;
        }

        /** Reads the document; one that cannot be read shows no page. */
        public void load() {
            pageCount = 0;
            currentPage = 0;
            PDFView.this.onTapListener = onTapListener;
            try (InputStream in = stream) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; in != null && (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
                Matcher m = PAGE.matcher(new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1));
                while (m.find())
                    pageCount++;
            } catch (IOException e) {
                pageCount = 0;
            }
            invalidate();
            // The library decodes the document in the background with pdfium and calls
            // loadComplete later, reporting failures to an error listener. Here the pages are
            // counted and the listener is called before load returns. A missing or unreadable
            // document just shows no pages and gives no callback at all.
            if (pageCount > 0 && onLoadCompleteListener != null)
                onLoadCompleteListener.loadComplete(pageCount);
        }
    }
}
