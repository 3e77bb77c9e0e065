/*
 * Stand-in for pdfium's open-document handle (com.shockwave.pdfium), whose Android library is native code that is not
 * served. Here it holds the Apache PDFBox document that PdfiumCore.newDocument loaded, the renderer for its pages and
 * the file descriptor it came from (closed by PdfiumCore.closeDocument).
 */
package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfDocument {

    final PDDocument document;
    final PDFRenderer renderer;
    final ParcelFileDescriptor parcelFileDescriptor;

    PdfDocument(PDDocument document, ParcelFileDescriptor parcelFileDescriptor) {
        this.document = document;
        this.renderer = new PDFRenderer(document);
        this.parcelFileDescriptor = parcelFileDescriptor;
    }
}
