/*
 * Adapts the app's local database and document folder to the CSSyncableStorage interface used by
 * sync. Documents, folders and pages are read through storage.dbService(), filtered by directory
 * flag and status, and their metadata is built with etags from EtagUtil. Incoming models are
 * written with a select-then-update-or-insert upsert, and the same pattern stores the per-document
 * and per-page sync status rows. Deletions go to PersistenceService's trash stamped with one
 * syncDate per instance. Page images are written with a JPEG thumbnail, and each image's etag is
 * cached as JSON in a file beside the page.
 */
package com.elvotia.app.sync.storage;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.model.SyncStatusDocumentModel;
import com.elvotia.app.model.SyncStatusPageModel;
import com.elvotia.app.sync.CSFileSyncUtil;
import com.elvotia.app.sync.CSSyncAccount;
import com.elvotia.app.sync.CSSyncPreference;
import com.elvotia.app.sync.EtagUtil;
import com.elvotia.app.sync.metadata.CSDocumentMetaData;
import com.elvotia.app.sync.metadata.CSPageMetaData;
import com.elvotia.app.util.CSImageUtil;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class CSAppDataSyncableStorage implements CSSyncableStorage{
    /**
     * Every database access in this class goes through this object's dbService().
     */
    private PSStorage storage;

    public CSAppDataSyncableStorage(PSStorage storage) {
        this.storage = storage;
    }

    public SyncStatusDocumentModel getSyncStatusDocument(int documentId)
    {
        return storage.dbService().selectPSSyncStatusDocument(documentId);
    }

    public boolean deleteSyncStatusDocument(int documentId) throws PSException
    {
        return storage.dbService().deletePSSyncStatusDocument(documentId);
    }

    /**
     * Upsert keyed on documentId: an existing row is updated, otherwise a new one is inserted, and
     * the database call's result is returned.
     */
    public boolean storeSyncStatusDocument(SyncStatusDocumentModel syncStatusDocument)
            throws PSException {
        SyncStatusDocumentModel oldSyncStatusDocument = getSyncStatusDocument
                (syncStatusDocument.documentId);
        boolean success;
        if(oldSyncStatusDocument !=null){
            success = storage.dbService().updatePSSyncStatusDocument(syncStatusDocument);
        }else{
            success = storage.dbService().insertPSSyncStatusDocument(syncStatusDocument);
        }
        return success;
    }

    public SyncStatusPageModel getSyncStatusPage(int pageId)
    {
        return storage.dbService().selectPSSyncStatusPage(pageId);
    }

    public boolean deleteSyncStatusPage(int pageId) throws PSException
    {
    	return storage.dbService().deletePSSyncStatusPage(pageId);
    }
    
    /**
     * Same upsert as storeSyncStatusDocument, keyed on pageId; success is assigned in both
     * branches.
     */
    public boolean storeSyncStatusPage(SyncStatusPageModel syncStatusPage) throws PSException
    {
        SyncStatusPageModel oldSyncStatusPage = getSyncStatusPage(syncStatusPage.pageId);
        boolean success = false;
        if(oldSyncStatusPage !=null){
            success = storage.dbService().updatePSSyncStatusPage(syncStatusPage);
        }else{
            success = storage.dbService().insertPSSyncStatusPage(syncStatusPage);
        }
        return success;
    }
    
    public boolean deleteAllSyncStatus() throws PSException
    {
    	return storage.dbService().deleteAllPSSyncStatus();
    }

    @Override
    public boolean init() throws Exception {
        return false;
    }

    /**
     * Set once when the instance is created and never reassigned here, so every item trashed
     * through one instance gets the same date.
     */
    private Date syncDate = new Date();

    /**
     * Only non-directory entries are returned; unlike getFolder and getPage, status is not
     * checked, so entries in any status are returned.
     */
    @Override
    public DocumentModel getDocument(int id) throws Exception {
        DocumentModel doc =  storage.dbService().selectPSDocument(id);
        if(doc !=null && !doc.isDirectory)
            return doc;
        return null;
    }

    /**
     * A folder must be a directory and have kStatusNormal status; anything else yields null.
     */
    @Override
    public DocumentModel getFolder(int id) throws Exception {
        DocumentModel doc = storage.dbService().selectPSDocument(id);
        if(doc !=null && doc.isDirectory && doc.status == PSGlobal.PSItemStatus.kStatusNormal)
            return doc;
        return null;
    }

    /**
     * The flag is true here and false in getFolderMetadataList; that flag is the only difference
     * between the two lists.
     */
    @Override
    public List<CSDocumentMetaData> getDocumentMetadataList() throws Exception {

        return storage.dbService().selectDocumentMetaDataList(true);
    }

    /**
     * Returns null when getDocument rejects the id, for example when it names a folder.
     */
    public CSDocumentMetaData getDocumentMetadata(int id) throws Exception {
        DocumentModel doc = getDocument(id);
        if(doc == null){
            return null;
        }
        CSDocumentMetaData metaData = new CSDocumentMetaData();
        metaData.documentId = doc.documentID;
        metaData.etagModel = EtagUtil.getEtagDocument(doc);
        return metaData;
    }

    /**
     * The isDirectory flag on the caller's object is forced to false, so the model is stored as a
     * document whatever flag it arrived with.
     */
    @Override
    public void copyDocument(DocumentModel doc) throws Exception {
        doc.isDirectory = false;
        storeDocumentModel(doc);
    }

    @Override
    public void deleteDocument(int id) throws Exception {
        // getDocument yields null for a folder or missing id, and that value is passed on
        // unchanged.
        DocumentModel doc = getDocument(id);
        PersistenceService.sharedInstance().recursiveTrashDocumentOrFolder(doc, syncDate);
    }

    @Override
    public List<CSDocumentMetaData> getFolderMetadataList() throws Exception {
        return storage.dbService().selectDocumentMetaDataList(false);
    }

    /**
     * Same as getDocumentMetadata but goes through getFolder, so only folders with normal status
     * produce metadata.
     */
    public CSDocumentMetaData getFolderMetadata(int id) throws Exception {
        DocumentModel folder =  getFolder(id);
        if (folder == null) {
            return null;
        }
        CSDocumentMetaData meta = new CSDocumentMetaData();
        meta.documentId = folder.documentID;
        meta.etagModel = EtagUtil.getEtagDocument(folder);
        return meta;
    }

    @Override
    public void copyFolder(DocumentModel folder) throws Exception {
        // Forces the caller's model to be stored as a directory.
        folder.isDirectory = true;
        storeDocumentModel(folder);
    }

    @Override
    public void deleteFolder(int id) throws Exception {
        // Logs at error level on every call, not only on failure.
        Log.e("driveSync", "deleteFolder: Delete folder");
        DocumentModel folder = getFolder(id);
        PersistenceService.sharedInstance().recursiveTrashDocumentOrFolder(folder, syncDate);
    }
    @Override
    public List<CSPageMetaData> getPageMetadataList() throws Exception {
        return storage.dbService().selectPageMetaDataList();
    }

    /**
     * etagImage is null when the result image file does not exist.
     */
    public CSPageMetaData getPageMetadata(int id) throws Exception {
        Page page = getPage(id);
        if(page == null){
            return null;
        }
        CSPageMetaData metaData = new CSPageMetaData();
        metaData.pageId = page.pageID;
        metaData.etagModel = EtagUtil.getEtagPage(page);
        // Can create or rewrite the page's etag file as a side effect.
        String etag = getEtagPageImage(page);
        metaData.etagImage = etag;
        return metaData;
    }
    @Override
    public void copyPage(Page page) throws Exception {
        storePageModel(page);
    }
    @Override
    public void deletePage(int id) throws Exception {
        Page page = getPage(id);
        // Trashes the page with the shared syncDate; a page that is not in normal status arrives
        // here as null.
        PersistenceService.sharedInstance().trashPage(page, syncDate);
    }

    @Override
    public CSSyncAccount getSyncAccount() throws Exception {
        return CSSyncPreference.sharedInstance().lastSyncAccount;
    }

    /**
     * The account is saved to preferences right away, so it outlives this instance.
     */
    public void setSyncAccount(CSSyncAccount account) {
        CSSyncPreference.sharedInstance().lastSyncAccount = account;
        CSSyncPreference.sharedInstance().save();
    }

    /**
     * JSON shape of the per-page etag file: a single etag field.
     */
    public class EtagImage{
        public String etag;

        private EtagImage() {}
    }

    /**
     * Only pages in normal status are returned, and every page operation in this class depends on
     * this filter.
     */
    @Override
    public Page getPage(int id) {
        Page page =  storage.dbService().selectPageByID(id);
        if(page != null && page.status == PSGlobal.PSItemStatus.kStatusNormal)
            return page;
        return null;
    }

    /**
     * Nothing is written when the page is missing or not in normal status. Otherwise the stream is
     * copied to the result image, a thumbnail is made from that file, and cached entries for both
     * paths are dropped.
     */
    @Override
    public void copyPageImage(int pageId, InputStream inputStream) throws Exception {

        Page page = getPage(pageId);
        if(page !=null){
            // The page's folder under the document folder is created if missing, so the output
            // files can be opened.
            File subpathFile = new File(FileUtil.pathForDocumentFolder(),page.storagePath);
            if(!subpathFile.exists()){
                subpathFile.mkdirs();
            }
            FileOutputStream fileOutputStream=null;
            // On failure the streams and bitmaps are cleaned up and the error is rethrown
            try{
                fileOutputStream = new FileOutputStream(page.absoluteResultImagePath());
                IOUtils.copy(inputStream,fileOutputStream);
                // The input stream is closed here on success; the failure path closes it again,
                // and closeQuietly swallows close errors.
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(fileOutputStream);
                // The stored file, not the stream, is decoded, and both calls get 480; the
                // thumbnail is then written as JPEG at quality 70.
                Bitmap bitmap = CSImageUtil.decodeBitmapFile(page.absoluteResultImagePath().getAbsolutePath(),480);
                Bitmap thumbnailResult = CSImageUtil.thumbnailImage(bitmap,480);
                try{
                    // Reusing fileOutputStream lets both catch blocks close whichever stream is
                    // open at the time.
                    fileOutputStream = new FileOutputStream(page.absoluteThumbnailImagePath());
                    thumbnailResult.compress(Bitmap.CompressFormat.JPEG,70,fileOutputStream);
                    CSImageUtil.safeRecycledBitmap(thumbnailResult);
                    CSImageUtil.safeRecycledBitmap(bitmap);
                    IOUtils.closeQuietly(fileOutputStream);
                    PSGlobal.removeCache(Uri.parse("file://"+page.absoluteThumbnailImagePath().getAbsolutePath()));
                    PSGlobal.removeCache(Uri.parse("file://"+page.absoluteResultImagePath().getAbsolutePath()));
                }catch (Throwable e) {
                    // The inner catch frees the bitmaps and rethrows; the outer catch then closes
                    // the streams again before rethrowing.
                    CSImageUtil.safeRecycledBitmap(bitmap);
                    CSImageUtil.safeRecycledBitmap(thumbnailResult);
                    IOUtils.closeQuietly(fileOutputStream);
                    throw e;
                }
            }catch (Throwable e) {
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(fileOutputStream);
                throw e;
            }
        }
    }

    /**
     * The page must exist with normal status; the caller owns the returned stream and must close
     * it.
     */
    @Override
    public InputStream getPageImageInputStream(int pageId) throws Exception {
        Page page = getPage(pageId);
        return new FileInputStream(page.absoluteResultImagePath());
    }

    @Override
    public PSStorageInfo getStorageInfo() throws Exception {
        throw new Exception("not supported yet");
    }

    /**
     * Upsert keyed on documentID.
     */
    private void storeDocumentModel(DocumentModel oldDoc) throws Exception {
       if(storage.dbService().selectPSDocument(oldDoc.documentID)!=null){
           storage.dbService().updatePSDocument(oldDoc);
       }else{
           storage.dbService().insertPSDocument(oldDoc);
       }
    }
    /**
     * Upsert keyed on pageID; only the update branch puts the document's modify date back.
     */
    private void storePageModel(Page oldDoc) throws Exception {
        if(storage.dbService().selectPageByID(oldDoc.pageID)!=null){
            // The document is read before the page update so that its dateModify from before the
            // update is captured.
            DocumentModel document = storage.dbService().selectPSDocument(oldDoc.documentID);
            storage.dbService().updatePSPage(oldDoc, false);
            // updatePSPage stamps the document as modified now; its date is put back so a page
            // copied in by sync does not look like a local change of its document.
            if (document != null) storage.dbService().updatePSDocumentDateModify(document.documentID, document.dateModify);
        }else{
            storage.dbService().insertPSPage(oldDoc);
        }
    }

    /**
     * Returns null if the image is missing or the etag file cannot be read. When the stored etag
     * is empty or its file is missing, it is computed from the image and written back, so later calls can read it
     * directly.
     */
    private String getEtagPageImage(Page page){
        File resultImageFile = page.absoluteResultImagePath();
        // With no image there is no etag, even if an etag file remains.
        if(!resultImageFile.exists()){
            return null;
        }
        File etagFile = page.absoluteEtagFilePath();
        String etag = null;
        // A missing etag file (removed when a new result image is saved) counts as empty.
        if(etagFile.exists()){
        InputStreamReader reader = null;
        try{
            Gson gson = CSFileSyncUtil.getGsonSerialization();
            reader = new InputStreamReader(new FileInputStream(etagFile));
            // Gson gives null for an empty file, which is then treated as an empty etag.
            EtagImage etagImage = gson.fromJson(reader,EtagImage.class);
            etag = etagImage != null ? etagImage.etag : null;
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
            IOUtils.closeQuietly(reader);
        }
        }
        // Recomputed from the image bytes; if the write fails, the error is only printed and the
        // computed etag is still returned.
        if (StringUtil.isEmpty(etag)) {
            FileOutputStream fos=null;
            try {
                etag = EtagUtil.getEtagFile(resultImageFile);
                EtagImage etagImage = new EtagImage();
                etagImage.etag = etag;
                Gson gson = CSFileSyncUtil.getGsonSerialization();
                String strEtag = gson.toJson(etagImage);
                fos = new FileOutputStream(etagFile);
                fos.write(strEtag.getBytes());
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                IOUtils.closeQuietly(fos);
            }
        }
        return etag;
    }

    /**
     * Overwrites the page's etag file with the given value and does nothing for a missing or
     * non-normal page. Errors are printed, not thrown. An empty value makes getEtagPageImage
     * recompute from the image on its next read.
     */
    public void setEtagPageImage(int pageId,String etagImage){
        Page page = getPage(pageId);
        if (page != null) {
            File etagFile = page.absoluteEtagFilePath();
            FileOutputStream fos = null;
            try {
                EtagImage etagImg = new EtagImage();
                etagImg.etag = etagImage;
                Gson gson = CSFileSyncUtil.getGsonSerialization();
                String strEtag = gson.toJson(etagImg);
                fos = new FileOutputStream(etagFile);
                fos.write(strEtag.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(fos);
            }
        }
    }
}
