/*
 * Stand-in for the PDF viewer widget's listener (com.github.barteksc.pdfviewer): the stand-in PDFView calls it on the main
 * thread once a PDF is loaded, with its page count.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
