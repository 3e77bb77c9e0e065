/*
 * Carries a document with its first page, its size, and its page, folder and search counts.
 * Identity is the document's id: equals and hashCode both read document.documentID, so document
 * must be set before the object is compared or hashed.
 */
package com.elvotia.app.model.bean;

import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;

public class DocumentInfo {
    public DocumentModel document;
    public Page firstPage;
    public int documentSize;
    public int pageCount;
    public int folderElementCount;
    public int folderElementSize;
    public int unfinishedCount;
    public int searchPageCount;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DocumentInfo)) return false;
        return this.document.documentID == ((DocumentInfo) o).document.documentID;
    }

    @Override
    public int hashCode() {
        return this.document.documentID;
    }
}
