/*
 * Holds MIME type strings as public static fields and maps a MIME type to a file extension through
 * Android's MimeTypeMap.
 */
package com.elvotia.app.util;

import android.webkit.MimeTypeMap;

public class CSMimeType {
    public static String TXT = "text/plain";
    public static String TEXT = "text/plain";
    public static String JPG = "image/jpeg";
    public static String PDF = "application/pdf";

    public static String getExtension(String mimeType) {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }
}
