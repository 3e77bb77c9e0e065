/*
 * Stand-in for the PDF viewer widget's listener (com.github.barteksc.pdfviewer): the stand-in PDFView calls it on the main
 * thread when the current page changes (0-based page, page count).
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
