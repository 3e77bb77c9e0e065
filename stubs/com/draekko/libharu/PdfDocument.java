/*
 * Stand-in for libharu's PDF document (com.draekko.libharu), whose Android build is native code that is not served.
 * Here it writes a real PDF with Apache PDFBox: one page per addPage(), pages and images as the project's PDF export
 * (ExportUtil.writeDocumentToPdfFile) asks for, saved by saveToFile(path) and released by destructAll().
 */
package com.draekko.libharu;

import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;

public class PdfDocument {

    /** How much of the file is compressed: COMP_ALL deflates page contents and packs objects into object streams. */
    public enum CompressionMode {
        COMP_NONE, COMP_ALL
    }

    private PDDocument document = new PDDocument();
    private CompressionMode compressionMode = CompressionMode.COMP_NONE;
    private PdfPage currentPage;

    public void setCompressionMode(CompressionMode mode) {
        compressionMode = (mode == null) ? CompressionMode.COMP_NONE : mode;
    }

    /** Adds a new page at the end (A4 portrait until setSize is called) and makes it the page images are drawn on. */
    public PdfPage addPage() {
        currentPage = new PdfPage(this);
        pdDocument().addPage(currentPage.pdPage());
        return currentPage;
    }

    public void saveToFile(String path) throws IOException {
        CompressParameters parameters = isCompressed() ? CompressParameters.DEFAULT_COMPRESSION
                : CompressParameters.NO_COMPRESSION;
        pdDocument().save(new File(path), parameters);
    }

    /** Releases the document and everything added to it; the object can not be used afterwards. */
    public void destructAll() {
        if (document == null) {
            return;
        }
        try {
            document.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        document = null;
        currentPage = null;
    }

    boolean isCompressed() {
        return compressionMode == CompressionMode.COMP_ALL;
    }

    PdfPage currentPage() {
        return currentPage;
    }

    PDDocument pdDocument() {
        if (document == null) {
            throw new IllegalStateException("PdfDocument was destroyed");
        }
        return document;
    }
}
