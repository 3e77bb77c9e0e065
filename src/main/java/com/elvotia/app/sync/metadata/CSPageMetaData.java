/*
 * Holds a page's id with the etags of its model and result image for sync comparison. Equality and
 * hash use pageId alone, so entries that differ only in etags are equal.
 */
package com.elvotia.app.sync.metadata;

public class CSPageMetaData {
    public int pageId;
    public String etagModel;     // etag of model
    public String etagImage;     // etag of result image

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;

        if(! (obj instanceof CSPageMetaData))
            return false;

        CSPageMetaData objDoc = (CSPageMetaData) obj;
        return (this.pageId == objDoc.pageId);
    }

    @Override
    public int hashCode()
    {
        return this.pageId;
    }
}
