/*
 * Stand-in for the PDF viewer widget's listener (com.github.barteksc.pdfviewer): the stand-in PDFView calls it on the main
 * thread when a PDF can not be loaded.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
