/*
 * Stand-in for libharu's PDF page (com.draekko.libharu), handing the work to an Apache PDFBox page. Sizes are in PDF
 * points (1/72 inch) and, as in libharu, the origin is the page's bottom-left corner with y growing upwards.
 */
package com.draekko.libharu;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.IOException;

public class PdfPage {

    /**
     * Paper sizes in points, each given upright (width not larger than height); PageDirection.LANDSCAPE swaps them.
     * ISO sizes are from millimetres (A4 210 x 297 mm), US sizes from inches (LETTER 8.5 x 11 in); LEDGER and
     * TABLIOD (tabloid) are both 11 x 17 in, BUSINESS_CARD is 2 x 3.5 in, ANSI C/D/E are 17 x 22, 22 x 34 and
     * 34 x 44 in.
     */
    public enum PageSize {
        A3(841.89f, 1190.55f),
        A4(595.28f, 841.89f),
        A5(419.53f, 595.28f),
        B4(708.66f, 1000.63f),
        B5(498.90f, 708.66f),
        LETTER(612f, 792f),
        LEGAL(612f, 1008f),
        LEDGER(792f, 1224f),
        TABLIOD(792f, 1224f),
        EXECUTIVE(522f, 756f),
        BUSINESS_CARD(144f, 252f),
        ANSI_C(1224f, 1584f),
        ANSI_D(1584f, 2448f),
        ANSI_E(2448f, 3168f);

        final float width;
        final float height;

        PageSize(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum PageDirection {
        PORTRAIT, LANDSCAPE
    }

    private final PdfDocument document;
    private final PDPage page;

    PdfPage(PdfDocument document) {
        this.document = document;
        this.page = new PDPage(new PDRectangle(PageSize.A4.width, PageSize.A4.height));
    }

    public void setSize(PageSize size, PageDirection direction) {
        float w = size.width;
        float h = size.height;
        if (direction == PageDirection.LANDSCAPE) {
            w = size.height;
            h = size.width;
        }
        page.setMediaBox(new PDRectangle(w, h));
    }

    public float getWidth() {
        return page.getMediaBox().getWidth();
    }

    public float getHeight() {
        return page.getMediaBox().getHeight();
    }

    /** Draws the image with its bottom-left corner at (x, y), scaled to width x height points. */
    void drawImage(PdfImage image, float x, float y, float width, float height) throws IOException {
        PDImageXObject xObject = image.xObject();
        try (PDPageContentStream content = new PDPageContentStream(document.pdDocument(), page,
                PDPageContentStream.AppendMode.APPEND, document.isCompressed(), true)) {
            content.drawImage(xObject, x, y, width, height);
        }
    }

    PDPage pdPage() {
        return page;
    }
}
