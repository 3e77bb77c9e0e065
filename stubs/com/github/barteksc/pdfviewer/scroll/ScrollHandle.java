/*
 * Stand-in for the PDF viewer widget's scroll handle type (com.github.barteksc.pdfviewer): a view that the stand-in
 * PDFView attaches to itself once a PDF is loaded and keeps told of the current page.
 */
package com.github.barteksc.pdfviewer.scroll;

import com.github.barteksc.pdfviewer.PDFView;

public interface ScrollHandle {

    /** Attaches the handle to the view that shows the PDF. */
    void setupLayout(PDFView pdfView);

    /** Shows the 1-based page number. */
    void setPageNum(int pageNum);
}
