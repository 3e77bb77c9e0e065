/*
 * Accepts a document or page for sync only when it is non-null, its id falls in the range the sync
 * filename patterns accept, and it has a modification date.
 */
package com.elvotia.app.sync;

import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;

public class CSSyncValidator {

    // synced ids are ten-digit numbers starting with 1
    public static boolean validatePSDocument(DocumentModel doc) {
        // The lower bound is inclusive and the upper bound exclusive: 1999999999 passes, while
        // 999999999 and 2000000000 fail.
        if (doc != null &&
            ((doc.documentID >= 1000000000) && (doc.documentID < 2000000000)) &&
            doc.dateModify != null) {
            return true;
        }
        return false;
    }

    public static boolean validatePSPage(Page page) {
        if (page != null &&
            ((page.pageID >= 1000000000) && (page.pageID < 2000000000)) &&
            page.dateModify != null) {
            return true;
        }
        return false;
    }
}
