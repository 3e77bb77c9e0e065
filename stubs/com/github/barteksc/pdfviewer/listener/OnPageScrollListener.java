/*
 * Stand-in for the PDF viewer widget's listener (com.github.barteksc.pdfviewer): the stand-in PDFView calls it on the main
 * thread when the position moves (current page, offset 0..1 through the document).
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnPageScrollListener {
    void onPageScrolled(int page, float positionOffset);
}
