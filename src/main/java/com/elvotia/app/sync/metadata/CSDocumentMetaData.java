/*
 * Holds a document's or folder's id and model etag for sync comparisons. Equality and hash depend
 * on documentId alone, so two entries with different etags are equal.
 */
package com.elvotia.app.sync.metadata;

public class CSDocumentMetaData {
    public int documentId;
    public String etagModel;     // etag of model

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;

        if(! (obj instanceof CSDocumentMetaData))
            return false;

        CSDocumentMetaData objDoc = (CSDocumentMetaData) obj;
        return (this.documentId == objDoc.documentId);
    }

    @Override
    public int hashCode()
    {
        return this.documentId;
    }
}
