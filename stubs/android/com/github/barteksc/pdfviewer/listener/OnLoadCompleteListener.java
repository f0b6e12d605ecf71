/*
 * Stand-in for the load listener of com.github.mhiew:android-pdf-viewer (see PDFView).
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
