/*
 * Stand-in for pdfium's password error (com.shockwave.pdfium): PdfiumCore.newDocument throws it when the PDF is
 * encrypted and the password is missing or wrong.
 */
package com.shockwave.pdfium;

import java.io.IOException;

public class PdfPasswordException extends IOException {

    public PdfPasswordException(String message) {
        super(message);
    }
}
