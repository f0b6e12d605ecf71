/*
 * Stand-in for the tap listener of com.github.mhiew:android-pdf-viewer (see PDFView).
 */
package com.github.barteksc.pdfviewer.listener;

import android.view.MotionEvent;

public interface OnTapListener {
    boolean onTap(MotionEvent e);
}
