/*
 * Computes lowercase hex MD5 etags for files, documents, pages and strings, and compares two
 * etags. Documents and pages are hashed over their sync JSON from CSFileSyncUtil, so the etag
 * changes whenever any serialized field changes.
 */
package com.elvotia.app.sync;

import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

public class EtagUtil {

    public static String getEtagFile(File f) throws IOException {
        // Returns null for a missing file; a read failure below also gives null instead of
        // throwing.
        if (!f.exists()) {
            return null;
        }
        String etagStr;
        InputStream is = null;

        try {
            is = new FileInputStream(f);
            // The whole stream is read to compute the 32-character hex digest.
            etagStr = new String(Hex.encodeHex(DigestUtils.md5(is)));
            IOUtils.closeQuietly(is);
        } catch (Throwable e) {
            IOUtils.closeQuietly(is);
            etagStr = null;
        }

        return etagStr;
    }

    public static String getEtagDocument(DocumentModel doc) throws IOException {
        if (doc == null) {
            return null;
        }
        String docJson = CSFileSyncUtil.getGsonSerialization().toJson(doc);
        // DigestUtils.md5(String) hashes the UTF-8 bytes of the JSON text.
        return new String(Hex.encodeHex(DigestUtils.md5(docJson)));
    }

    public static String getEtagPage(Page page) throws IOException {
        if (page == null) {
            return null;
        }
        String pageJson = CSFileSyncUtil.getGsonSerialization().toJson(page);
        return new String(Hex.encodeHex(DigestUtils.md5(pageJson)));
    }

    public static String getEtagString(String str) {
        return new String(Hex.encodeHex(DigestUtils.md5(str)));
    }

    /**
     * Treats null and empty as the same value.
     */
    public static boolean isEtagEquals(String etag1, String etag2) {
        boolean equals;
        // Two empty etags count as equal, and an empty etag never equals a non-empty one.
        if (StringUtil.isEmpty(etag1) && StringUtil.isEmpty(etag2)) {
            equals = true;
        } else if (!StringUtil.isEmpty(etag1) && !StringUtil.isEmpty(etag2)) {
            equals = etag1.equals(etag2);
        } else {
            equals = false;
        }

        return equals;
    }
}
