/*
 * Stand-in for libharu's image object (com.draekko.libharu): loads an image file into the PDF through Apache PDFBox
 * and draws it on the document's current page (the one the last addPage() returned). A JPEG is embedded as it is
 * (DCT, by PDFBox's JPEGFactory); the flag marks a PNG instead, which is embedded losslessly. The project passes
 * false for its JPEG page images.
 */
package com.draekko.libharu;

import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class PdfImage {

    private final PdfDocument document;
    private final PDImageXObject image;

    public PdfImage(PdfDocument document, String path, boolean png) throws IOException {
        this.document = document;
        File file = new File(path);
        if (png) {
            BufferedImage decoded = ImageIO.read(file);
            if (decoded == null) {
                throw new IOException("Can not read PNG image " + path);
            }
            this.image = LosslessFactory.createFromImage(document.pdDocument(), decoded);
        } else {
            try (InputStream in = new FileInputStream(file)) {
                this.image = JPEGFactory.createFromStream(document.pdDocument(), in);
            }
        }
    }

    /** Draws the image on the current page with its bottom-left corner at (x, y), scaled to width x height points. */
    public void drawImage(float x, float y, float width, float height) throws IOException {
        PdfPage page = document.currentPage();
        if (page == null) {
            throw new IllegalStateException("No page to draw on: call addPage() first");
        }
        page.drawImage(this, x, y, width, height);
    }

    PDImageXObject xObject() {
        return image;
    }
}
