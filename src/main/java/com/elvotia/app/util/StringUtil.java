/*
 * Builds default names for new documents and extracts base file names from content URIs, files and
 * strings. The no-argument defaultNewDocumentName passes the current date to the Date overload,
 * which delegates to getDocumentNameFromTemplate. That method reads the shared settings template
 * and formats it with the date. It falls back to the localized default name whenever the template
 * or its result is blank, or when formatting throws. isEmpty is the blank test used throughout,
 * treating null and whitespace-only strings alike.
 */
package com.elvotia.app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.syrivo.document.scanner.R;

import java.io.File;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

public class StringUtil
{
    @NonNull
    public static String defaultNewDocumentName() {
        return defaultNewDocumentName(new Date());
    }

    @NonNull
    public static String getDocumentNameFromTemplate(Date date) {
        // Declared outside the try so the catch block can still return a name that was produced
        // before the failure.
        String defaultNewDocumentName = null;
        try {
            String defaultDocumentNameTemplate = PSSettings.sharedInstance().defaultDocumentNameTemplate;
            if (!isEmpty(defaultDocumentNameTemplate)) {
                defaultNewDocumentName = FormatUtil.formatDateTimeTemplate(defaultDocumentNameTemplate, date);
                return isEmpty(defaultNewDocumentName) ? PSGlobal.PSLocalizedString(R.string.DEFAULT_NEW_DOCUMENT_NAME) : defaultNewDocumentName;
            }
            defaultNewDocumentName = PSGlobal.PSLocalizedString(R.string.DEFAULT_NEW_DOCUMENT_NAME);
            return isEmpty(defaultNewDocumentName) ? PSGlobal.PSLocalizedString(R.string.DEFAULT_NEW_DOCUMENT_NAME) : defaultNewDocumentName;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return isEmpty(defaultNewDocumentName) ? PSGlobal.PSLocalizedString(R.string.DEFAULT_NEW_DOCUMENT_NAME) : defaultNewDocumentName;
        }
    }

    /**
     * For content URIs the provider's display-name column is preferred; otherwise, or when no row
     * comes back, the text after the last slash of the URI path is used. FilenameUtils.getBaseName
     * then drops the extension, so "scan.final.pdf" gives "scan.final". Any exception yields null.
     */
    public static String getFileNameWithOutExtension(Uri uri, Context context) {
        try {
            String str = null;
            if (uri.getScheme().equals("content")) {
                Cursor query = context.getContentResolver().query(uri, null, null, null, null);
                if (query != null) {
                    try {
                        if (query.moveToFirst()) {
                            str = query.getString(query.getColumnIndex("_display_name"));
                        }
                    }
                    catch (Throwable t) {
                        query.close();
                    }
                }
                query.close();
            }
            if (str == null) {
                final String path = uri.getPath();
                final int lastIndex = path.lastIndexOf('/');
                str = path;
                if (lastIndex != -1) {
                    str = path.substring(lastIndex + 1);
                }
            }
            return FilenameUtils.getBaseName(str);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static String getFileNameWithOutExtention(File file) {
        return getFilenameWithOutExtension(file.getName());
    }

    private static String getFilenameWithOutExtension(final String s) {
        // Removes only the last dot and the non-dot characters after it: "a.b.jpg" becomes "a.b",
        // while "notes" and "notes." are returned unchanged.
        return s.replaceFirst("[.][^.]+$", "");
    }

    public static boolean isEmpty(final String s) {
        return s == null || s.trim().length() == 0;
    }

    public static String trimString(String trim) {
        return trim.trim();
    }

    @NonNull
    public static String defaultNewDocumentName(Date date) {
        PSSettings.sharedInstance();
        return getDocumentNameFromTemplate(date);
    }
}
