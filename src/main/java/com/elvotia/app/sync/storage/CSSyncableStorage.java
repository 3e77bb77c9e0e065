/*
 * Defines the contract a sync process uses against a storage: fetch documents, folders and pages
 * by numeric id, list their metadata for comparison, write copies, delete by id, and report
 * account and quota details. In the local-file implementation, init has to be called before any
 * other method, and documents and folders both travel as DocumentModel.
 */
package com.elvotia.app.sync.storage;

import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.sync.CSSyncAccount;
import com.elvotia.app.sync.metadata.CSDocumentMetaData;
import com.elvotia.app.sync.metadata.CSPageMetaData;

import java.io.InputStream;
import java.util.List;

public interface CSSyncableStorage {

    boolean init() throws Exception;

    DocumentModel getDocument(int docId) throws Exception;
    List<CSDocumentMetaData> getDocumentMetadataList() throws Exception;
    DocumentModel getFolder(int folderId) throws Exception;
    List<CSDocumentMetaData> getFolderMetadataList() throws Exception;
    Page getPage(int pageId) throws Exception;
    List<CSPageMetaData> getPageMetadataList() throws Exception;
    InputStream getPageImageInputStream(int pageId) throws Exception;

    void copyDocument(DocumentModel doc) throws Exception;
    void copyFolder(DocumentModel folder) throws Exception;
    void copyPage(Page pg) throws Exception;
    void copyPageImage(int pageId, InputStream pageImage) throws Exception;

    void deleteDocument(int docId) throws Exception;
    void deleteFolder(int folderId) throws Exception;
    void deletePage(int pageId) throws Exception;

    PSStorageInfo getStorageInfo() throws Exception;
    CSSyncAccount getSyncAccount() throws Exception;

    /**
     * Holds the quota and available-space figures returned by getStorageInfo.
     */
    class PSStorageInfo {

        public long storageQuota;
        public long storageAvailable;
    }
}
