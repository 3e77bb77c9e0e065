/*
 * Stores sync documents, folders and pages as Gson JSON files in a data subdirectory, and page
 * images as JPEG files in an image subdirectory, under one root directory; it implements
 * CSSyncableStorage for a local-file target. init must run first, because it creates both
 * subdirectories and sets dataDir and imageDir, which every other file operation uses. Each entity
 * is one file named by its kind and numeric id, so a copy overwrites and a delete removes by id.
 * The metadata-list methods scan the data directory, classify each file name via CSFileSyncUtil,
 * reload the model and attach an etag, giving a sync process something to compare against another
 * storage.
 */
package com.elvotia.app.sync.storage;

import app.util.MiscUtils;

import com.google.gson.Gson;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.sync.CSFileSyncUtil;
import com.elvotia.app.sync.CSSyncAccount;
import com.elvotia.app.sync.CSSyncConstants;
import com.elvotia.app.sync.EtagUtil;
import com.elvotia.app.sync.metadata.CSDocumentMetaData;
import com.elvotia.app.sync.metadata.CSPageMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class CSLocalFileSyncableStorage implements CSSyncableStorage {

    private String LOGGING_TAG = "CSLocalFileSyncableStorage ";
    private static final String DATA_DIR = "data";
    private static final String IMAGES_DIR = "image";

    /**
     * Root given to the constructor; dataDir and imageDir stay null until init resolves them
     * beneath it.
     */
    private File dir;
    private File dataDir;
    private File imageDir;

    /**
     * Only keeps the path; nothing touches the disk until init.
     */
    public CSLocalFileSyncableStorage(File localDir) {

        dir = localDir;
    }

    /**
     * For docId 7 this is data/clearscan_sync_doc_7.json; folders use a separate prefix, so one id
     * can exist as both a document file and a folder file.
     */
    private File getDocumentModelFile(int docId) {

        return new File(dataDir, "clearscan_sync_doc_" + docId + ".json");
    }

    private File getFolderModelFile(int docId) {

        return new File(dataDir, "clearscan_sync_folder_" + docId + ".json");
    }

    /**
     * Images sit in imageDir rather than dataDir, so the data-directory scans never meet them.
     */
    private File getPageImageFile(int pageId) {

        return new File(imageDir, "clearscan_sync_page_" + pageId + ".jpg");
    }

    private File getPageModelFile(int pageId) {

        return new File(dataDir, "clearscan_sync_page_" + pageId + ".json");
    }

    /**
     * FileOutputStream truncates an existing file, so storing replaces the earlier copy; getBytes
     * uses the platform default charset, matching the default-charset InputStreamReader used when
     * reading back. closeQuietly in finally closes the stream even if the write throws, and
     * tolerates a null stream when opening failed.
     */
    private void storeDocumentModel(DocumentModel doc) throws Exception{

        File docFile = getDocumentModelFile(doc.documentID);
        FileOutputStream fos = null;
        try {

            String data = CSFileSyncUtil.getGsonSerialization().toJson(doc);
            fos = new FileOutputStream(docFile);
            fos.write(data.getBytes());
        } finally {

            IOUtils.closeQuietly(fos);
        }
    }

    private void storeFolderModel(DocumentModel folder) throws Exception{

        File folderFile = getFolderModelFile(folder.documentID);
        FileOutputStream fos = null;
        try {

            String data = CSFileSyncUtil.getGsonSerialization().toJson(folder);
            fos = new FileOutputStream(folderFile);
            fos.write(data.getBytes());
        } finally {

            IOUtils.closeQuietly(fos);
        }
    }

    private void storePageModel(Page pg) throws Exception{

        File pageFile = getPageModelFile(pg.pageID);
        FileOutputStream fos = null;
        try {

            String data = CSFileSyncUtil.getGsonSerialization().toJson(pg);
            fos = new FileOutputStream(pageFile);
            fos.write(data.getBytes());
        } finally {

            IOUtils.closeQuietly(fos);
        }
    }

    // Returns true if any of the storage directories had to be created.
    @Override
    public boolean init() throws Exception {

        // Set when any of the three directories was missing, which the caller can take as a fresh
        // store.
        boolean b = false;
        if (!dir.exists()) {

            b = true;
            dir.mkdirs();
        }

        // The result of mkdirs is not used; this existence check is what turns a failed creation
        // into an IOException.
        if (!dir.exists()) {

            throw new IOException();
        }

        // Subdirectories are resolved only after the root is known to exist.
        dataDir = new File(dir, DATA_DIR);
        if (!dataDir.exists()) {
            b = true;
            dataDir.mkdirs();
        }

        if (!dataDir.exists())
            throw new IOException();

        imageDir = new File(dir, IMAGES_DIR);
        if (!imageDir.exists()) {
            b = true;
            imageDir.mkdirs();
        }

        if (!imageDir.exists())
            throw new IOException();

        return b;
    }

    @Override
    public DocumentModel getDocument(int docId) throws Exception {

        MiscUtils.logAppended(new StringBuilder(), LOGGING_TAG, "getDocument - ", docId);

        DocumentModel ret = null;
        File docFile = getDocumentModelFile(docId);
        InputStreamReader isr = null;

        // Any Throwable, such as a missing file or malformed JSON, is swallowed and the caller
        // gets null instead of an exception.
        try {

            Gson g = CSFileSyncUtil.getGsonSerialization();
            isr = new InputStreamReader(new FileInputStream(docFile));
            ret = g.fromJson(isr, DocumentModel.class);
        } catch (Throwable e) {
            ret = null;
        } finally {

            IOUtils.closeQuietly(isr);
        }

        return ret;
    }

    @Override
    public List<CSDocumentMetaData> getDocumentMetadataList() throws Exception {

        PSGlobal.PSLog(LOGGING_TAG + "getDocumentMetadataList");

        List<CSDocumentMetaData> result = new ArrayList<>();
        // Requires init to have run; every regular file in dataDir is checked, and directories are
        // skipped.
        for (File f: dataDir.listFiles()) {

            if (f.isFile()) {

                String filename = f.getName();
                CSSyncConstants.PSFileSyncType type = CSFileSyncUtil.getPageFileSyncType(filename);
                // Folder and page JSON files share this directory, so only names classified as
                // document models are listed here.
                if (type == CSSyncConstants.PSFileSyncType.DocumentJSONModel) {

                    CSDocumentMetaData meta = new CSDocumentMetaData();
                    meta.documentId = CSFileSyncUtil.getIdFromFilename(filename);
                    result.add(meta);

                    // The document is reparsed from its file so the etag is computed from the
                    // model, not from the raw bytes.
                    DocumentModel doc = getDocument(meta.documentId);
                    meta.etagModel = EtagUtil.getEtagDocument(doc);
                }
            }
        }

        return result;
    }

    @Override
    public DocumentModel getFolder(int folderId) throws Exception {

        MiscUtils.logAppended(new StringBuilder(), LOGGING_TAG, "getFolder - ", folderId);

        DocumentModel ret = null;
        File folderFile = getFolderModelFile(folderId);
        InputStreamReader isr = null;

        try {

            Gson g = CSFileSyncUtil.getGsonSerialization();
            isr = new InputStreamReader(new FileInputStream(folderFile));
            ret = g.fromJson(isr, DocumentModel.class);
        } catch (Throwable e) {
            ret = null;
        } finally {

            IOUtils.closeQuietly(isr);
        }

        return ret;
    }

    @Override
    public List<CSDocumentMetaData> getFolderMetadataList() throws Exception {

        PSGlobal.PSLog(LOGGING_TAG + "getFolderMetadataList");

        List<CSDocumentMetaData> result = new ArrayList<>();
        for (File f: dataDir.listFiles()) {

            if (f.isFile()) {

                String filename = f.getName();
                CSSyncConstants.PSFileSyncType type = CSFileSyncUtil.getPageFileSyncType(filename);
                // Same scan as for documents, but keeps only folder-model files and loads them
                // through getFolder.
                if (type == CSSyncConstants.PSFileSyncType.FolderJSONModel) {

                    CSDocumentMetaData meta = new CSDocumentMetaData();
                    meta.documentId = CSFileSyncUtil.getIdFromFilename(filename);
                    result.add(meta);

                    DocumentModel doc = getFolder(meta.documentId);
                    meta.etagModel = EtagUtil.getEtagDocument(doc);
                }
            }
        }

        return result;
    }

    @Override
    public void copyDocument(DocumentModel doc) throws Exception{

        PSGlobal.PSLog(LOGGING_TAG + "copyDocument - " + doc.documentID);

        storeDocumentModel(doc);
    }

    @Override
    public void copyFolder(DocumentModel folder) throws Exception {

        PSGlobal.PSLog(LOGGING_TAG + "copyFolder - " + folder.documentID);

        storeFolderModel(folder);
    }

    @Override
    public void deleteDocument(int docID) throws Exception {

        MiscUtils.logAppended(new StringBuilder(), LOGGING_TAG, "deleteDocument - ", docID);

        File f = getDocumentModelFile(docID);
        f.delete();
    }

    @Override
    public void deleteFolder(int folderID) throws Exception {

        MiscUtils.logAppended(new StringBuilder(), LOGGING_TAG, "deleteFolder - ", folderID);

        File f = getFolderModelFile(folderID);
        f.delete();
    }

    @Override
    public Page getPage(int pageId) throws Exception {

        MiscUtils.logAppended(new StringBuilder(), LOGGING_TAG, "getPage - ", pageId);

        Page ret = null;
        File pageFile = getPageModelFile(pageId);
        InputStreamReader isr = null;

        try {

            Gson g = CSFileSyncUtil.getGsonSerialization();
            isr = new InputStreamReader(new FileInputStream(pageFile));
            ret = g.fromJson(isr, Page.class);
        } catch (Throwable e) {
            ret = null;
        } finally {

            IOUtils.closeQuietly(isr);
        }

        return ret;
    }

    @Override
    public List<CSPageMetaData> getPageMetadataList() throws Exception {

        PSGlobal.PSLog(LOGGING_TAG + "getPSPageMetaDataList");

        List<CSPageMetaData> result = new ArrayList<>();

        // First pass creates one entry per page JSON file, carrying only the model etag.
        for (File f: dataDir.listFiles()) {

            if (f.isFile()) {

                String filename = f.getName();
                CSSyncConstants.PSFileSyncType type = CSFileSyncUtil.getPageFileSyncType(filename);
                if (type == CSSyncConstants.PSFileSyncType.PageJSONModel) {

                    CSPageMetaData psPageMD = new CSPageMetaData();
                    psPageMD.pageId =  CSFileSyncUtil.getIdFromFilename(filename);

                    Page p = getPage(psPageMD.pageId);
                    psPageMD.etagModel = EtagUtil.getEtagPage(p);
                    result.add(psPageMD);
                }
            }
        }

        // Second pass merges image etags into the entries from the first pass, so a page with both
        // files ends up as one entry holding both etags.
        for (File f: imageDir.listFiles()) {

            if (f.isFile()) {

                String filename = f.getName();
                CSSyncConstants.PSFileSyncType type = CSFileSyncUtil.getPageFileSyncType(filename);
                if (type == CSSyncConstants.PSFileSyncType.PageResultJPGImage) {

                    CSPageMetaData psPageMD = new CSPageMetaData();
                    psPageMD.pageId =  CSFileSyncUtil.getIdFromFilename(filename);

                    // indexOf matches through CSPageMetaData.equals; when no JSON entry matches,
                    // the new entry is added with only etagImage set, e.g. an image for page 5
                    // with no model file.
                    int idx = result.indexOf(psPageMD);
                    if (idx >= 0) {

                        psPageMD = result.get(idx);
                    } else {

                        result.add(psPageMD);
                    }

                    // The image etag comes from the file itself; when an existing entry was found,
                    // psPageMD now points to it, so this updates the listed object.
                    psPageMD.etagImage = EtagUtil.getEtagFile(f);
                }
            }
        }

        return result;
    }

    @Override
    public void copyPage(Page pg) throws Exception {

        PSGlobal.PSLog(LOGGING_TAG + "copyPage - " + pg.pageID);

        storePageModel(pg);
    }

    @Override
    public void copyPageImage(int pageID, InputStream is) throws Exception {

        MiscUtils.logAppended(new StringBuilder(), LOGGING_TAG, "copyPageImage - ", pageID);

        FileOutputStream fos = null;

        // Copying streams the bytes without holding the whole image in memory and replaces any
        // earlier image for this id.
        try {

            File f = getPageImageFile(pageID);
            fos = new FileOutputStream(f);
            IOUtils.copy(is, fos);
        } finally {

            // The caller's input stream is closed here too, so the caller must not reuse it after
            // this call.
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(fos);
        }
    }

    @Override
    public void deletePage(int pageID) throws Exception {

        MiscUtils.logAppended(new StringBuilder(), LOGGING_TAG, "deletePage - ", pageID);

        // Removes both the model and the image; the results of delete are not checked, so an id
        // with no files passes without error.
        File f = getPageModelFile(pageID);
        f.delete();

        f = getPageImageFile(pageID);
        f.delete();
    }

    @Override
    public InputStream getPageImageInputStream(int pageId) throws Exception {

        PSGlobal.PSLog(LOGGING_TAG + "getPageImageInputStream - " + pageId);

        File f = getPageImageFile(pageId);

        // The caller owns and must close this stream; a page with no image file throws
        // FileNotFoundException.
        return new FileInputStream(f);
    }

    @Override
    public CSSyncAccount getSyncAccount() throws Exception{

        CSSyncAccount a = new CSSyncAccount();
        a.syncCloudType = CSSyncAccount.SyncCloudType.LocalFile;
        a.accountId = "test";
        a.accountDisplayName = "test";

        return a;
    }

    @Override
    public PSStorageInfo getStorageInfo() throws Exception {

        throw new Exception("not supported yet");
    }
}
