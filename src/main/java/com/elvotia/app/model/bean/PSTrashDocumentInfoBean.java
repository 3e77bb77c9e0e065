/*
 * Groups a trashed document with its pages. The size is summed lazily from page file sizes, and
 * the trash date is read from the first page. Two beans are equal when both the document id and
 * the trash date match.
 */
package com.elvotia.app.model.bean;

import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PSTrashDocumentInfoBean {
    public DocumentModel document;
    public long documentSize;
    public List<Page> PageList;

    /**
     * A value of -1 marks the size as not yet computed.
     */
    public PSTrashDocumentInfoBean() {
        this.documentSize = -1;
        this.PageList = new ArrayList();
    }

    /**
     * Computed once and cached, so pages added afterwards aren't reflected.
     */
    public long getDocumentSize() {
        if (this.documentSize == -1) {
            this.documentSize = 0;
            for (Page next : this.PageList) {
                this.documentSize += next.resultFileSize;
            }
        }
        return this.documentSize;
    }

    /**
     * PageList must be non-empty, otherwise get(0) throws.
     */
    public Date getDateTrash() {
        return this.PageList.get(0).dateTrash;
    }

    public Page getFirstPage() {
        return this.PageList.get(0);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PSTrashDocumentInfoBean)) {
            return false;
        }
        PSTrashDocumentInfoBean pSTrashDocumentInfoBean = (PSTrashDocumentInfoBean) obj;
        // Two null trash dates count as equal. hashCode uses only the id, which equal beans always
        // share.
        return this.document.documentID == pSTrashDocumentInfoBean.document.documentID && (pSTrashDocumentInfoBean.getDateTrash() != null && getDateTrash() != null ? getDateTrash().equals(pSTrashDocumentInfoBean.getDateTrash()) : pSTrashDocumentInfoBean.getDateTrash() == null && getDateTrash() == null);
    }

    @Override
    public int hashCode() {
        return this.document.documentID;
    }
}
