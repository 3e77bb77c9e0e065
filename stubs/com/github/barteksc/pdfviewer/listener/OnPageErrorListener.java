/*
 * Stand-in for the PDF viewer widget's listener (com.github.barteksc.pdfviewer): the stand-in PDFView calls it on the main
 * thread when a page can not be shown (it draws no pages, so it does not call it).
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}
