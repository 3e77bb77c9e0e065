/*
 * Runs a two-way sync of pages, documents and folders between the local app-data storage and a
 * remote storage, and records each run in a sync history row. sync() first initializes the remote
 * side and compares accounts. It then loads metadata lists from both sides, merges their IDs, and
 * calls syncPage/syncDocument once in estimation mode to sort every ID into SyncResult lists. If
 * anything needs work, it calls the same methods again in two real passes: status-only items
 * first, then copies, conflicts and deletions. Each item's action depends on three facts: whether
 * local metadata exists, whether remote metadata exists, and whether a stored sync status exists,
 * plus etag comparisons against that status. Progress counters, the cancel flag and the shared
 * SyncHistoryModel are updated throughout the run.
 */
package com.elvotia.app.sync;

import android.util.Log;

import com.elvotia.app.MainApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.model.SyncHistoryModel;
import com.elvotia.app.model.SyncStatusDocumentModel;
import com.elvotia.app.model.SyncStatusPageModel;
import com.elvotia.app.sync.exception.SyncCriteriaException;
import com.elvotia.app.sync.metadata.CSDocumentMetaData;
import com.elvotia.app.sync.metadata.CSPageMetaData;
import com.elvotia.app.sync.storage.CSAppDataSyncableStorage;
import com.elvotia.app.sync.storage.CSSyncableStorage;
import com.elvotia.app.util.NetworkUtil;
import com.elvotia.app.util.PSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.compress.utils.IOUtils;

/**
 * All list and counter fields are per-run state filled in by sync() in a fixed order: page lists,
 * then document lists, then folder lists, then estimation results, then pass lists. The private
 * sync helpers read these fields directly, so they only work after sync() has loaded them.
 */
public class CSSyncStorageManager {

    /**
     * Values written to syncHistory.syncStatus: UNDEFINED when the history row is created, then
     * SUCCESS, FAILED or CANCEL when the run ends by one of those paths.
     */
    public static enum PSSyncStatus  {
        STATUS_SYNC_SUCCESS,
        STATUS_SYNC_FAILED,
        STATUS_SYNC_CANCEL,
        STATUS_SYNC_UNDEFINED,
    };

    /**
     * One list per planned action, filled only by estimation calls. For every branch of syncPage
     * and syncDocument, an estimation call adds its ID to exactly one list and returns. The merged
     * ID lists hold no duplicates, so the sizes of all seven lists add up to the number of IDs
     * estimated.
     */
    public class SyncResult<T>{
        public List<T> nothingTodo = new ArrayList<>();
        public List<T> updateSyncStatus = new ArrayList<>();
        public List<T> copyToRemote = new ArrayList<>();
        public List<T> copyToLocal = new ArrayList<>();
        public List<T> resolveConflict = new ArrayList<>();
        public List<T> deleteFromRemote = new ArrayList<>();
        public List<T> deleteFromLocal = new ArrayList<>();
    }
    /**
     * Prefix put before every message this class sends through PSGlobal.PSLog.
     */
    private String LOGGING_TAG = "PSSync-CSSyncStorageManager:";

    private CSAppDataSyncableStorage appDataStorage;
    private CSSyncableStorage remoteStorage;
    /**
     * Database service used only by the syncHistory helpers to insert and update the history row
     * of the current run.
     */
    private DBService dbService;
    /**
     * One history object per manager instance. syncHistoryCreate inserts it, and later helpers
     * update the same object. The per-item add, update and trash counters are incremented on it
     * while the passes run.
     */
    private SyncHistoryModel syncHistory;

    /**
     * Passed on to CSFileSyncUtil.isMeetsSyncCriteria, which the pass loops consult after every
     * item.
     */
    private boolean forceSync;
    /**
     * Volatile so that cancelSync() called from another thread becomes visible to the loop in
     * sync() without extra locking. It is read at fixed checkpoints between steps, not inside a
     * running item.
     */
    private volatile boolean syncCancel;

    /**
     * Merged, duplicate-free ID lists built from the local and remote metadata lists. Their sizes
     * add up to totalProgress.
     */
    private List<Integer> syncDocumentIdList;
    private List<Integer> syncFolderIdList;
    private List<Integer> syncPageIdList;
    /**
     * Number of items finished in the real passes. It is incremented after each item, so a
     * progress callback made while working on the third item reports 2.
     */
    private int progress;
    private int totalProgress;

    /**
     * Lookups into these lists use indexOf with a key object that carries only the ID. Matching
     * therefore depends on how the metadata classes define equals.
     */
    private List<CSDocumentMetaData> appDataDocumentMetaDataList;
    private List<CSDocumentMetaData> remoteDocumentMetaDataList;
    private List<CSDocumentMetaData> appDataFolderMetaDataList;
    private List<CSDocumentMetaData> remoteFolderMetaDataList;
    private List<CSPageMetaData> appDataPageMetaDataList;
    private List<CSPageMetaData> remotePageMetaDataList;

    /**
     * Filled only by the estimation calls at the start of sync(), then split into the first-pass
     * and second-pass lists below.
     */
    private SyncResult<Integer> syncResultDocumentEstimation;
    private SyncResult<Integer> syncResultFolderEstimation;
    private SyncResult<Integer> syncResultPageEstimation;

    /**
     * The first-pass lists hold the nothingTodo and updateSyncStatus IDs. The second-pass lists
     * hold the copy, conflict and delete IDs. Each is rebuilt on every run.
     */
    private List<Integer> firstSyncDocumentIdList;
    private List<Integer> firstSyncFolderIdList;
    private List<Integer> firstSyncPageIdList;
    private List<Integer> secondSyncDocumentIdList;
    private List<Integer> secondSyncFolderIdList;
    private List<Integer> secondSyncPageIdList;

    private PSSyncStorageManagerListener listener;

    /**
     * Within one sync() call, onSyncStart comes first. The run then ends in one of four ways:
     * onSyncSucceed(false) when nothing needs work; onSyncProgressStart, progress updates and
     * onSyncSucceed(true); onSyncCancel at a checkpoint; or onSyncFailed, which is only raised
     * when onSyncStart itself throws. Other exceptions leave sync() without any callback.
     */
    public interface PSSyncStorageManagerListener {
        void onSyncStart();
        void onSyncProgressUpdate(int progress, int totalProgress);
        void onSyncProgressStart(int totalProgress);
        void onSyncSucceed(boolean isAnythingSynced);
        void onSyncFailed(Exception e);
        void onSyncCancel();
    }

    /**
     * Only stores the two storages and takes the database service from the default storage. No
     * remote access happens until sync() calls init().
     */
    public CSSyncStorageManager(CSAppDataSyncableStorage appDataSyncableStorage, CSSyncableStorage remoteSyncableStorage) {
        appDataStorage = appDataSyncableStorage;
        remoteStorage = remoteSyncableStorage;
        dbService = PSStorage.defaultStorage().dbService();
        syncHistory = new SyncHistoryModel();
    }

    /**
     * Called at the start of each copy, conflict resolution and remote delete, but not for local
     * deletes or status-only updates. The progress value sent therefore counts finished items, not
     * the one being started.
     */
    private void callbackProgress(){
        PSGlobal.PSLog(LOGGING_TAG + "callbackProgress: " + progress + " total: " + totalProgress );
        if (listener != null) {
            listener.onSyncProgressUpdate(progress, totalProgress);
        }
    }

    /**
     * Called after every item in all but the last pass loop. The exception leaves sync() uncaught,
     * so the run stops between items and no end status is written to the history row by this
     * class.
     */
    private void checkToThrowSyncCriteriaException() throws SyncCriteriaException {
        if (!isMeetsSyncCriteria()) {
            throw new SyncCriteriaException();
        }
    }

    /**
     * Copies a document or folder to the remote side, then records the local model etag as both
     * the local and remote etag. A later run in case 7 compares each side's metadata against this
     * record.
     */
    private void copyLocalDocumentToRemote (DocumentModel documentModelLocal, boolean isDocument, String etagModelLocal) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "copyLocalDocumentToRemote - " + documentModelLocal.documentID + "etagModelLocal:" + etagModelLocal);

        callbackProgress();
        if (isDocument) {
            remoteStorage.copyDocument(documentModelLocal);
        } else {
            remoteStorage.copyFolder(documentModelLocal);
        }
        SyncStatusDocumentModel syncStatusDocument = new SyncStatusDocumentModel(documentModelLocal.documentID, etagModelLocal, etagModelLocal);
        appDataStorage.storeSyncStatusDocument(syncStatusDocument);
    }

    /**
     * Always uploads the page model, but uploads the image only when the local image etag differs
     * from the remote one passed in. Case 1 passes null, because the remote side has no status for
     * that page. The status stores the local etags on both sides, because the remote now holds the
     * local content.
     */
    private void copyLocalPageAndPageImageToRemote (Page page, CSPageMetaData pageMetaDataLocal, String etagImageRemote) throws Exception{
        PSGlobal.PSLog(LOGGING_TAG + "copyLocalPageAndPageImageToRemote - " + page.pageID
                + " etagModelLocal:" + pageMetaDataLocal.etagModel
                + " etagImageLocal:" + pageMetaDataLocal.etagImage
                + " etagImageRemote:" + etagImageRemote);

        callbackProgress();
        String etagModelLocal = pageMetaDataLocal.etagModel;
        String etagImageLocal = pageMetaDataLocal.etagImage;
        // The remote model now equals the local one, so the local model etag is reused as the
        // remote etag in the stored status.
        String etagModelRemote = etagModelLocal;
        int pageId = page.pageID;

        remoteStorage.copyPage(page);

        // 수정 여부 검사, 이미지 etag 가 일치하면 수정되지 않음
        if (!EtagUtil.isEtagEquals(etagImageLocal, etagImageRemote)) {
            InputStream inputStream = appDataStorage.getPageImageInputStream(pageId);
            remoteStorage.copyPageImage(pageId, inputStream);
        }
        storePageSyncStatus(pageId, etagModelLocal, etagModelRemote, etagImageLocal, etagImageLocal);
    }

    /**
     * Writes a remote document or folder into local storage and records the remote model etag for
     * both sides. The flags are reset first so that the local copy is normal and has the type of
     * the list it was synced from.
     */
    private void copyRemoteDocumentToLocal (DocumentModel documentModelRemote, boolean isDocument, String etagModelRemote) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "copyRemoteDocumentToLocal - " + documentModelRemote.documentID + "etagModelRemote:" + etagModelRemote);

        callbackProgress();
        // documentNormalize in case of trash
        documentModelRemote.status = PSGlobal.PSItemStatus.kStatusNormal;
        // Derived from which list the ID came from, not from the remote model, so a folder stays a
        // folder locally.
        documentModelRemote.isDirectory = !isDocument;

        if (isDocument) {
            appDataStorage.copyDocument(documentModelRemote);
        } else {
            appDataStorage.copyFolder(documentModelRemote);
        }
        SyncStatusDocumentModel syncStatusDocument = new SyncStatusDocumentModel(documentModelRemote.documentID, etagModelRemote, etagModelRemote);
        appDataStorage.storeSyncStatusDocument(syncStatusDocument);
    }

    /**
     * Copies a remote page model locally, then downloads the image only when the known local image
     * etag differs from the remote one. The download goes through a temp file so its etag can be
     * computed from the bytes actually written. Any failure during the download is caught and not
     * rethrown: the model stays copied and the status keeps the known local image etag with no
     * remote image etag, so the next run sees the remote image as changed and downloads it again.
     */
    private void copyRemotePageAndPageImageToLocal (Page page, CSPageMetaData pageMetaDataRemote, String etagImageLocal) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "copyRemotePageAndPageImageToLocal - " + page.pageID
                + " etagModelRemote:" + pageMetaDataRemote.etagModel
                + " etagImageRemote:" + pageMetaDataRemote.etagImage
                + " etagImageLocal:" + etagImageLocal);

        callbackProgress();
        // These start out assuming the local side will match the remote metadata after the copy.
        // The image values are replaced below when an image transfer is attempted.
        String etagModelLocal = pageMetaDataRemote.etagModel;
        String etagImageLocal2 = pageMetaDataRemote.etagImage;
        String etagModelRemote = etagModelLocal;
        String etagImageRemote = etagImageLocal2;
        int pageId = page.pageID;

        // pageNormalize in case of trash
        page.status = PSGlobal.PSItemStatus.kStatusNormal;
        appDataStorage.copyPage(page);

        // 수정 여부 검사, 이미지 etag 가 일치하면 수정되지 않음
        if (!EtagUtil.isEtagEquals(etagImageLocal, etagImageLocal2)) {
            File file = PSStorage.defaultStorage().getTemp_sync_jpeg_file();
            // keeps the known local image etag if the image download fails
            etagImageLocal2 = etagImageLocal;
            InputStream inputStream = null;
            FileOutputStream outputStream = null;

            try {
                inputStream = remoteStorage.getPageImageInputStream(pageId);
                outputStream = new FileOutputStream(file);
                IOUtils.copy(inputStream, outputStream);
                IOUtils.closeQuietly(outputStream);
                IOUtils.closeQuietly(inputStream);

                // The etag is computed from the downloaded bytes on disk. The same value is stored
                // on the local image and, after the block, recorded as both local and remote image
                // etag.
                etagImageLocal = EtagUtil.getEtagFile(file);

                InputStream fileInputStream = new FileInputStream(file);
                appDataStorage.copyPageImage(pageId, fileInputStream);
                appDataStorage.setEtagPageImage(pageId, etagImageLocal);

                // Deleted only after a successful local store. After a failure the file is left in
                // place, but the next download replaces its content, because a new
                // FileOutputStream truncates the file.
                if (file.exists()) {
                    file.delete();
                }
                etagImageLocal2 = etagImageLocal;
                etagImageRemote = etagImageLocal2;

            } catch (Throwable th) {
                IOUtils.closeQuietly(outputStream);
                IOUtils.closeQuietly(inputStream);
                // no remote image etag is recorded, so the next run sees the remote as changed
                etagImageRemote = null;
            }
        }
        // On success, both image etags hold the computed file etag. After a failure, the previous
        // local image etag and a null remote image etag are stored.
        storePageSyncStatus(pageId, etagModelLocal, etagModelRemote, etagImageLocal2, etagImageRemote);
    }

    /**
     * Settles an item whose etags differ on both sides, or that exists on both sides with no
     * status. It loads the full model from each side and checks both with CSSyncValidator. If both
     * are valid, the remote wins only when its dateModify is strictly later; with equal dates,
     * after() is false and the local copy is pushed. If only one side is valid, that side is
     * copied over. If neither is valid, the current pair of etags is stored, so a later run sees
     * case 7.1 unless one side changes again.
     */
    private void documentConflictResolution(int documentId, boolean isDocument, CSDocumentMetaData documentMetaDataLocal, CSDocumentMetaData documentMetaDataRemote) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "documentConflictResolution - " + documentId + " etagModelLocal:" + documentMetaDataLocal.etagModel + " etagModelRemote:" + documentMetaDataRemote.etagModel);

        callbackProgress();
        DocumentModel documentLocal;
        DocumentModel documentRemote;
        if (isDocument) {
            documentLocal = appDataStorage.getDocument(documentId);
            documentRemote = remoteStorage.getDocument(documentId);
        } else {
            documentLocal = appDataStorage.getFolder(documentId);
            documentRemote = remoteStorage.getFolder(documentId);
        }

        boolean validationLocal = CSSyncValidator.validatePSDocument(documentLocal);
        boolean validationRemote = CSSyncValidator.validatePSDocument(documentRemote);
        if (validationLocal && validationRemote) {
            // Example: local modified 10:00 and remote 10:05 means the remote model is copied
            // locally and localDocUpdate or localDirUpdate is incremented. With both at 10:00, the
            // local model is pushed instead.
            if (documentRemote.dateModify.after(documentLocal.dateModify)) {
                copyRemoteDocumentToLocal(documentRemote, isDocument, documentMetaDataRemote.etagModel);
                if (isDocument) {
                    syncHistory.localDocUpdate++;
                } else {
                    syncHistory.localDirUpdate++;
                }
            } else {
                copyLocalDocumentToRemote(documentLocal, isDocument, documentMetaDataLocal.etagModel);
                if (isDocument) {
                    syncHistory.remoteDocUpdate++;
                } else {
                    syncHistory.remoteDirUpdate++;
                }
            }
        } else if (validationLocal) {
            copyLocalDocumentToRemote(documentLocal, isDocument, documentMetaDataLocal.etagModel);
            if (isDocument) {
                syncHistory.remoteDocUpdate++;
            } else {
                syncHistory.remoteDirUpdate++;
            }
        } else if (validationRemote) {
            copyRemoteDocumentToLocal(documentRemote, isDocument, documentMetaDataRemote.etagModel);
            if (isDocument) {
                syncHistory.localDocUpdate++;
            } else {
                syncHistory.localDirUpdate++;
            }
        } else {
            // Storing the current etags marks both invalid versions as seen, so this branch is not
            // re-entered on every run while nothing changes.
            storeDocumentSyncStatus(documentId, documentMetaDataLocal.etagModel, documentMetaDataRemote.etagModel);
        }
    }

    /**
     * Builds the merged ID list, keeping first-seen order: local IDs first, then IDs found only on
     * the remote side. Example: local [3, 5] and remote [5, 7] give [3, 5, 7]. contains() on an
     * ArrayList makes the merge quadratic in the number of IDs.
     */
    private List<Integer> getSyncDocumentIdList() {
        List<Integer> list = new ArrayList<>();
        for (CSDocumentMetaData meta : appDataDocumentMetaDataList) {
            if (!list.contains(meta.documentId)) {
                list.add(meta.documentId);
            }
        }
        for (CSDocumentMetaData meta : remoteDocumentMetaDataList) {
            if (!list.contains(meta.documentId)) {
                list.add(meta.documentId);
            }
        }
        return list;
    }

    /**
     * Same merge as the document list, applied to the folder metadata lists.
     */
    private List<Integer> getSyncFolderIdList() {
        List<Integer> list = new ArrayList<>();
        for (CSDocumentMetaData meta : appDataFolderMetaDataList) {
            if (!list.contains(meta.documentId)) {
                list.add(meta.documentId);
            }
        }
        for (CSDocumentMetaData meta : remoteFolderMetaDataList) {
            if (!list.contains(meta.documentId)) {
                list.add(meta.documentId);
            }
        }
        return list;
    }

    /**
     * Same merge, using pageId from the page metadata lists. Its size is the page share of
     * totalProgress.
     */
    private List<Integer> getSyncPageIdList() {
        List<Integer> list = new ArrayList<>();
        for (CSPageMetaData meta : appDataPageMetaDataList) {
            if (!list.contains(meta.pageId)) {
                list.add(meta.pageId);
            }
        }
        for (CSPageMetaData meta : remotePageMetaDataList) {
            if (!list.contains(meta.pageId)) {
                list.add(meta.pageId);
            }
        }
        return list;
    }

    private boolean isMeetsSyncCriteria () {
        return CSFileSyncUtil.isMeetsSyncCriteria(forceSync);
    }

    /**
     * Accounts match only when the local account is present and both the cloud type and the
     * account ID are equal. A null local account yields false, which sync() treats as a new
     * account. The remote account is dereferenced without a null check.
     */
    private boolean isSameSyncAccount(CSSyncAccount syncAccountRemote, CSSyncAccount syncAccountLocal) {
        if (syncAccountLocal != null &&
                syncAccountRemote.syncCloudType == syncAccountLocal.syncCloudType &&
                syncAccountRemote.accountId.equals(syncAccountLocal.accountId) ) {
            return true;
        }
        return false;
    }

    /**
     * Like the document version, but a page is loaded only when its metadata has a model etag. A
     * side counts as valid only if its page passes validation and it also has an image etag. The
     * other side's image etag is handed to the copy helper, so the image transfer is skipped when
     * the images already match.
     */
    private void pageConflictResolution(int pageId, CSPageMetaData pageMetaDataLocal, CSPageMetaData pageMetaDataRemote) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "pageConflictResolution - " + pageId
                + " etagModelLocal:" + pageMetaDataLocal.etagModel + " etagModelRemote:" + pageMetaDataRemote.etagModel
                + " etagImageLocal:" + pageMetaDataLocal.etagImage + " etagImageRemote:" + pageMetaDataRemote.etagImage);
        callbackProgress();
        Page pageLocal = null;
        Page pageRemote = null;

        if (pageMetaDataLocal.etagModel != null) {
            pageLocal = appDataStorage.getPage(pageId);
        }
        if (pageMetaDataRemote.etagModel != null) {
            pageRemote = remoteStorage.getPage(pageId);
        }

        boolean validationLocal = CSSyncValidator.validatePSPage(pageLocal) && (pageMetaDataLocal.etagImage != null);
        boolean validationRemote = CSSyncValidator.validatePSPage(pageRemote) && (pageMetaDataRemote.etagImage != null);
        if (validationLocal && validationRemote) {
            // A strictly later remote dateModify wins. With equal dates the local page and image
            // are pushed to the remote side.
            if (pageRemote.dateModify.after(pageLocal.dateModify)) {
                copyRemotePageAndPageImageToLocal(pageRemote, pageMetaDataRemote, pageMetaDataLocal.etagImage);
                syncHistory.localPageUpdate++;
            } else {
                copyLocalPageAndPageImageToRemote(pageLocal, pageMetaDataLocal, pageMetaDataRemote.etagImage);
                syncHistory.remotePageUpdate++;
            }
        } else {
            if (validationLocal) {
                copyLocalPageAndPageImageToRemote(pageLocal, pageMetaDataLocal, pageMetaDataRemote.etagImage);
                syncHistory.remotePageUpdate++;
            } else if (validationRemote) {
                copyRemotePageAndPageImageToLocal(pageRemote, pageMetaDataRemote, pageMetaDataLocal.etagImage);
                syncHistory.localPageUpdate++;
            } else {
                // With neither side valid, all four current etags are stored, so this page reads
                // as unchanged on later runs until one side's etags move.
                storePageSyncStatus(pageId, pageMetaDataLocal.etagModel, pageMetaDataRemote.etagModel, pageMetaDataLocal.etagImage, pageMetaDataRemote.etagImage);
            }
        }
    }

    private void prepareAfterSync() {
    }

    /**
     * Replaces the document's status with the given pair of etags. This is also how case 5 first
     * records a pair that already matches.
     */
    private void storeDocumentSyncStatus(int documentId, String etagModelLocal, String etagModelRemote) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "storeDocumentSyncStatus - " + documentId + " etagModelLocal:" + etagModelLocal + " etagModelRemote:" + etagModelRemote);

        SyncStatusDocumentModel syncStatusDocument = new SyncStatusDocumentModel(documentId, etagModelLocal, etagModelRemote);
        appDataStorage.storeSyncStatusDocument(syncStatusDocument);
    }

    /**
     * Stores all four etags for a page. Case 7 later compares each side's model and image etag
     * against these.
     */
    private void storePageSyncStatus(int pageId, String etagModelLocal, String etagModelRemote, String etagImageLocal, String etagImageRemote) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "storePageSyncStatus - " + pageId
                + " etagModelLocal:" + etagModelLocal + " etagModelRemote:" + etagModelRemote
                + " etagImageLocal:" + etagImageLocal + " etagImageRemote:" + etagImageRemote);

        SyncStatusPageModel syncStatusPage = new SyncStatusPageModel(pageId, etagModelLocal, etagModelRemote, etagImageLocal, etagImageRemote);
        appDataStorage.storeSyncStatusPage(syncStatusPage);
    }

    /**
     * Chooses the action for one document or folder from three facts: local metadata present,
     * remote metadata present, and stored status present. With forEstimation it only adds the ID
     * to one SyncResult list and returns, before any copy or delete. Even then it still reads the
     * local metadata and the stored status. A real call re-derives the case from fresh reads
     * rather than reusing the estimated list.
     */
    private void syncDocument(int documentId, boolean isDocument, boolean forEstimation) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "syncDocument - " + documentId);

        DocumentModel documentModelLocal = null;
        DocumentModel documentModelRemote = null;

        // Key object with only the ID set, used for indexOf lookups against the loaded metadata
        // lists.
        CSDocumentMetaData key = new CSDocumentMetaData();
        key.documentId = documentId;
        int indexInLocal = -1;
        if (isDocument) {
            Log.e("driveSync", "syncDocument: First IF");
            indexInLocal = appDataDocumentMetaDataList.indexOf(key);
        } else {
            indexInLocal = appDataFolderMetaDataList.indexOf(key);
        }

        CSDocumentMetaData documentMetaDataLocal = null;
        CSDocumentMetaData documentMetaDataRemote = null;

        {
            {
                Log.e("driveSync", "syncDocument: Second If");
                // Presence in the loaded local list only decides whether to read fresh metadata
                // from local storage. Remote metadata is taken directly from the loaded list.
                if (indexInLocal >= 0) {
                    documentMetaDataLocal = isDocument ? appDataStorage.getDocumentMetadata(documentId) : appDataStorage.getFolderMetadata(documentId);
                }
                int indexInRemote;
                if (isDocument) {
                    Log.e("driveSync", "syncDocument: Third If");
                    indexInRemote = remoteDocumentMetaDataList.indexOf(key);
                    if (indexInRemote >= 0) {

                        documentMetaDataRemote = remoteDocumentMetaDataList.get(indexInRemote);
                    }
                }
                else {
                    Log.e("driveSync", "syncDocument: Third Else");
                    indexInRemote = remoteFolderMetaDataList.indexOf(key);
                    if (indexInRemote >= 0) {

                        documentMetaDataRemote = remoteFolderMetaDataList.get(indexInRemote);
                    }
                }

                // A status record means this ID was in sync with both sides at some earlier point.
                // Its absence means no shared baseline exists.
                SyncStatusDocumentModel syncStatusDocument = appDataStorage.getSyncStatusDocument(documentId);
                // No metadata on either side and no status means nothing remains to sync for this
                // ID.
                if (documentMetaDataLocal == null && documentMetaDataRemote == null && syncStatusDocument == null) {
                    if (forEstimation) {
                        if (isDocument) {
                            syncResultDocumentEstimation.nothingTodo.add(documentId);
                        } else {
                            syncResultFolderEstimation.nothingTodo.add(documentId);
                        }
                        return;
                    }

                    PSGlobal.PSLog(LOGGING_TAG + "case8 - " + documentId);
                    return;
                }

                // Case 1: the item exists only locally and was never synced, so it is new and is
                // copied to the remote side. If validation fails, nothing is stored, and the next
                // run classifies it the same way.
                if ((documentMetaDataLocal != null) && (documentMetaDataRemote == null) && (syncStatusDocument == null)) {
                    if (forEstimation) {
                        if (isDocument) {
                            syncResultDocumentEstimation.copyToRemote.add(documentId);
                        } else {
                            syncResultFolderEstimation.copyToRemote.add(documentId);
                        }
                        return;
                    }

                    PSGlobal.PSLog(LOGGING_TAG + "case1 - " + documentId);
                    if (isDocument) {
                        documentModelLocal = appDataStorage.getDocument(documentId);
                    } else {
                        documentModelLocal = appDataStorage.getFolder(documentId);
                    }

                    if (CSSyncValidator.validatePSDocument(documentModelLocal)) {
                        copyLocalDocumentToRemote(documentModelLocal, isDocument, documentMetaDataLocal.etagModel);
                        if (isDocument) {
                            syncHistory.remoteDocAdd++;
                        } else {
                            syncHistory.remoteDirAdd++;
                        }
                    }
                    return;
                }

                // Case 2: the item exists only on the remote side with no status, so it is new
                // there and is copied locally.
                if ((documentMetaDataLocal == null) && (documentMetaDataRemote != null) && (syncStatusDocument == null)) {
                    if (forEstimation) {
                        if (isDocument) {
                            syncResultDocumentEstimation.copyToLocal.add(documentId);
                        } else {
                            syncResultFolderEstimation.copyToLocal.add(documentId);
                        }
                        return;
                    }

                    PSGlobal.PSLog(LOGGING_TAG + "case2 - " + documentId);
                    if (isDocument) {
                        documentModelRemote = remoteStorage.getDocument(documentId);
                    } else {
                        documentModelRemote = remoteStorage.getFolder(documentId);
                    }

                    if (CSSyncValidator.validatePSDocument(documentModelRemote)) {
                        copyRemoteDocumentToLocal(documentModelRemote, isDocument, documentMetaDataRemote.etagModel);
                        if (isDocument) {
                            syncHistory.localDocAdd++;
                        } else {
                            syncHistory.localDirAdd++;
                        }
                    }
                    return;
                }
                Log.e("driveSync", "syncDocument: IN ELSE IF");
                // Case 3: the item was synced before and is now gone from the remote side, so the
                // deletion is mirrored locally and the status is dropped.
                if ((documentMetaDataLocal != null) && (documentMetaDataRemote == null) && (syncStatusDocument != null)) {
                    if (forEstimation) {
                        if (isDocument) {
                            syncResultDocumentEstimation.deleteFromLocal.add(documentId);
                        } else {
                            syncResultFolderEstimation.deleteFromLocal.add(documentId);
                        }
                        return;
                    }

                    PSGlobal.PSLog(LOGGING_TAG + "case3 - " + documentId);
                    if (isDocument) {
                        appDataStorage.deleteDocument(documentId);
                        syncHistory.localDocTrash++;
                    } else {
                        appDataStorage.deleteFolder(documentId);
                        syncHistory.localDirTrash++;
                    }
                    appDataStorage.deleteSyncStatusDocument(documentId);
                    return;
                }

                // Case 4: the item was synced before and is now gone locally, so it is deleted on
                // the remote side and the status is dropped.
                if ((documentMetaDataLocal == null) && (documentMetaDataRemote != null) && (syncStatusDocument != null)) {
                    if (forEstimation) {
                        if (isDocument) {
                            syncResultDocumentEstimation.deleteFromRemote.add(documentId);
                        } else {
                            syncResultFolderEstimation.deleteFromRemote.add(documentId);
                        }
                        return;
                    }

                    PSGlobal.PSLog(LOGGING_TAG + "case4 - " + documentId);
                    callbackProgress();
                    if (isDocument) {
                        remoteStorage.deleteDocument(documentId);
                        syncHistory.remoteDocTrash++;
                    } else {
                        remoteStorage.deleteFolder(documentId);
                        syncHistory.remoteDirTrash++;
                    }
                    appDataStorage.deleteSyncStatusDocument(documentId);
                    return;
                }

                // Case 5: the item exists on both sides with no shared baseline, as after sync()
                // clears all statuses. Matching etags only need a status record; differing ones go
                // to conflict resolution.
                if ((documentMetaDataLocal != null) && (documentMetaDataRemote != null) && (syncStatusDocument == null)) {
                    PSGlobal.PSLog(LOGGING_TAG + "case5 - " + documentId);
                    if (EtagUtil.isEtagEquals(documentMetaDataLocal.etagModel, documentMetaDataRemote.etagModel)) {
                        if (forEstimation) {
                            if (isDocument) {
                                syncResultDocumentEstimation.updateSyncStatus.add(documentId);
                            } else {
                                syncResultFolderEstimation.updateSyncStatus.add(documentId);
                            }
                        } else {
                            storeDocumentSyncStatus(documentId, documentMetaDataLocal.etagModel, documentMetaDataRemote.etagModel);
                        }
                    } else {
                        if (forEstimation) {
                            if (isDocument) {
                                syncResultDocumentEstimation.resolveConflict.add(documentId);
                            } else {
                                syncResultFolderEstimation.resolveConflict.add(documentId);
                            }
                        } else {
                            documentConflictResolution(documentId, isDocument, documentMetaDataLocal, documentMetaDataRemote);
                        }
                    }
                    return;
                }

                // Case 6: the item is gone from both sides, so only the stale status record is
                // removed.
                if ((documentMetaDataLocal == null) && (documentMetaDataRemote == null) && (syncStatusDocument != null)) {
                    if (forEstimation) {
                        if (isDocument) {
                            syncResultDocumentEstimation.updateSyncStatus.add(documentId);
                        } else {
                            syncResultFolderEstimation.updateSyncStatus.add(documentId);
                        }
                        return;
                    }

                    PSGlobal.PSLog(LOGGING_TAG + "case6 - " + documentId);
                    appDataStorage.deleteSyncStatusDocument(documentId);
                    return;
                }

                // Case 7: the item exists on both sides with a baseline. Each side is unchanged
                // when its current etag equals the one stored for that side. Example: the local
                // etag differs from the stored local etag while the remote etag matches, so only
                // local changed, which is case 7.2.
                if ((documentMetaDataLocal != null) && (documentMetaDataRemote != null) && (syncStatusDocument != null)) {
                    PSGlobal.PSLog(LOGGING_TAG + "case7 - " + documentId);

                    boolean local = EtagUtil.isEtagEquals(documentMetaDataLocal.etagModel, syncStatusDocument.etagModelLocal);
                    boolean remote = EtagUtil.isEtagEquals(documentMetaDataRemote.etagModel, syncStatusDocument.etagModelRemote);
                    if (local && remote) {
                        if (forEstimation) {
                            if (isDocument) {
                                syncResultDocumentEstimation.nothingTodo.add(documentId);
                            } else {
                                syncResultFolderEstimation.nothingTodo.add(documentId);
                            }
                            return;
                        }
                        PSGlobal.PSLog(LOGGING_TAG + "case7.1 - " + documentId);
                        return;
                    } else if (!local && remote) {
                        if (forEstimation) {
                            if (isDocument) {
                                syncResultDocumentEstimation.copyToRemote.add(documentId);
                            } else {
                                syncResultFolderEstimation.copyToRemote.add(documentId);
                            }
                            return;
                        }
                        PSGlobal.PSLog(LOGGING_TAG + "case7.2 - " + documentId);

                        if (isDocument) {
                            documentModelLocal = appDataStorage.getDocument(documentId);
                        } else {
                            documentModelLocal = appDataStorage.getFolder(documentId);
                        }
                        if (CSSyncValidator.validatePSDocument(documentModelLocal)) {
                            copyLocalDocumentToRemote(documentModelLocal, isDocument, documentMetaDataLocal.etagModel);
                            if (isDocument) {
                                syncHistory.remoteDocUpdate++;
                            } else {
                                syncHistory.remoteDirUpdate++;
                            }
                            return;
                        }

                        if (isDocument) {
                            documentModelRemote = remoteStorage.getDocument(documentId);
                        } else {
                            documentModelRemote = remoteStorage.getFolder(documentId);
                        }
                        if (CSSyncValidator.validatePSDocument(documentModelRemote)) {
                            copyRemoteDocumentToLocal(documentModelRemote, isDocument, documentMetaDataRemote.etagModel);
                            if (isDocument) {
                                syncHistory.localDocUpdate++;
                            } else {
                                syncHistory.localDirUpdate++;
                            }
                        } else {
                            storeDocumentSyncStatus(documentId, documentMetaDataLocal.etagModel, documentMetaDataRemote.etagModel);
                        }
                        return;
                    } else if (local && !remote) {
                        if (forEstimation) {
                            if (isDocument) {
                                syncResultDocumentEstimation.copyToLocal.add(documentId);
                            } else {
                                syncResultFolderEstimation.copyToLocal.add(documentId);
                            }
                            return;
                        }
                        PSGlobal.PSLog(LOGGING_TAG + "case7.3 - " + documentId);
                        if (isDocument) {
                            documentModelRemote = remoteStorage.getDocument(documentId);
                        } else {
                            documentModelRemote = remoteStorage.getFolder(documentId);
                        }
                        if (CSSyncValidator.validatePSDocument(documentModelRemote)) {
                            copyRemoteDocumentToLocal(documentModelRemote, isDocument, documentMetaDataRemote.etagModel);
                            if (isDocument) {
                                syncHistory.localDocUpdate++;
                            } else {
                                syncHistory.localDirUpdate++;
                            }
                            return;
                        }

                        if (isDocument) {
                            documentModelLocal = appDataStorage.getDocument(documentId);
                        } else {
                            documentModelLocal = appDataStorage.getFolder(documentId);
                        }
                        if (CSSyncValidator.validatePSDocument(documentModelLocal)) {
                            copyLocalDocumentToRemote(documentModelLocal, isDocument, documentMetaDataLocal.etagModel);
                            if (isDocument) {
                                syncHistory.remoteDocUpdate++;
                            } else {
                                syncHistory.remoteDirUpdate++;
                            }
                        } else {
                            storeDocumentSyncStatus(documentId, documentMetaDataLocal.etagModel, documentMetaDataRemote.etagModel);
                        }
                        return;
                    } else if (!local && !remote) {
                        if (forEstimation) {
                            if (isDocument) {
                                syncResultDocumentEstimation.resolveConflict.add(documentId);
                            } else {
                                syncResultFolderEstimation.resolveConflict.add(documentId);
                            }
                            return;
                        }
                        PSGlobal.PSLog(LOGGING_TAG + "case7.4 - " + documentId);
                        documentConflictResolution(documentId, isDocument, documentMetaDataLocal, documentMetaDataRemote);
                        return;
                    } else {
                        return;
                    }
                }
            }
        }
        appDataStorage.getSyncStatusDocument(documentId);


    }

    /**
     * Closes the history row as cancelled with an end time. The add, update and trash counters
     * keep whatever the passes reached.
     */
    private void syncHistoryCancel() {
        syncHistory.dateEnd = new Date();
        syncHistory.syncStatus = PSSyncStatus.STATUS_SYNC_CANCEL;
        dbService.updatePSSynHistory(syncHistory);
    }

    /**
     * Inserts the history row for this run, with the account, creation time and current connection
     * type. The status stays UNDEFINED until one of the end helpers updates it.
     */
    private void syncHistoryCreate(CSSyncAccount syncAccount){
        syncHistory.syncCloudType = syncAccount.syncCloudType;
        syncHistory.accountId = syncAccount.accountId;
        syncHistory.dateCreated = new Date();
        syncHistory.connectionStatus = NetworkUtil.getConnectionType(MainApplication.Companion.getAppContext());
        syncHistory.syncStatus = PSSyncStatus.STATUS_SYNC_UNDEFINED;
        dbService.insertPSSynHistory(syncHistory);
    }

    /**
     * Stores the exception message and marks the row failed. Within this class it is only reached
     * when onSyncStart throws.
     */
    private void syncHistoryFailed(Exception exception) {
        syncHistory.errorMessage = exception.getMessage();
        syncHistory.dateEnd = new Date();
        syncHistory.syncStatus = PSSyncStatus.STATUS_SYNC_FAILED;
        dbService.updatePSSynHistory(syncHistory);
    }

    /**
     * Stamps the start time only once real work is about to begin. A run that ends early with
     * nothing to do has no start time.
     */
    private void syncHistoryStart() {
        Log.e("driveSync", "syncHistoryStart: ");
        syncHistory.dateStart = new Date();
        dbService.updatePSSynHistory(syncHistory);
    }

    private void syncHistorySuccess() {
        syncHistory.dateEnd = new Date();
        syncHistory.syncStatus = PSSyncStatus.STATUS_SYNC_SUCCESS;
        dbService.updatePSSynHistory(syncHistory);
    }

    /**
     * Stores the merged ID counts per kind. These are the same numbers that make up totalProgress.
     */
    private void syncHistoryTotal(int totalDir, int totalDoc, int totalPage){
        syncHistory.totalDir = totalDir;
        syncHistory.totalDoc = totalDoc;
        syncHistory.totalPage = totalPage;
        dbService.updatePSSynHistory(syncHistory);
    }

    /**
     * Same three-fact decision table as syncDocument, but for pages. Here a side counts as
     * unchanged only if both its model etag and its image etag match the stored status. A Page is
     * read only when the metadata has a model etag, and it is accepted only when it passes
     * validation and an image etag is present.
     */
    private void syncPage(int pageId, boolean forEstimation) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "syncPage - " + pageId);

        CSPageMetaData key = new CSPageMetaData();
        key.pageId = pageId;
        // Presence in the loaded local list gates a fresh metadata read from local storage. Remote
        // metadata comes straight from the loaded list.
        int indexInLocal = appDataPageMetaDataList.indexOf(key);

        CSPageMetaData pageMetaDataLocal = null;
        Page pageLocal = null;

        CSPageMetaData pageMetaDataRemote = null;
        Page pageRemote = null;

        if (indexInLocal >= 0) {
            pageMetaDataLocal = appDataStorage.getPageMetadata(pageId);
        }

        int indexInRemote = remotePageMetaDataList.indexOf(key);
        if (indexInRemote >= 0) {
            pageMetaDataRemote = remotePageMetaDataList.get(indexInRemote);
        }

        SyncStatusPageModel syncStatusPage = appDataStorage.getSyncStatusPage(pageId);

        // No metadata on either side and no status: nothing is done for this page.
        if ((pageMetaDataLocal == null) && (pageMetaDataRemote == null) && (syncStatusPage == null)) {
            if (forEstimation) {
                syncResultPageEstimation.nothingTodo.add(pageId);
                return;
            }
            PSGlobal.PSLog(LOGGING_TAG + "case8 - " + pageId);
            return;
        }

        // Case 1: the page exists only locally with no status. It is uploaded with a null remote
        // image etag. A page that fails validation or has no image etag is left untouched.
        if ((pageMetaDataLocal != null) && (pageMetaDataRemote == null) && (syncStatusPage == null)) {
            if (forEstimation) {
                syncResultPageEstimation.copyToRemote.add(pageId);
                return;
            }
            PSGlobal.PSLog(LOGGING_TAG + "case1 - " + pageId);

            boolean validation = false;
            if (pageMetaDataLocal.etagModel != null) {
                pageLocal = appDataStorage.getPage(pageId);
                validation = CSSyncValidator.validatePSPage(pageLocal) && (pageMetaDataLocal.etagImage != null);
            }

            if (validation) {
                copyLocalPageAndPageImageToRemote(pageLocal, pageMetaDataLocal, null);
                syncHistory.remotePageAdd++;
            }
            return;
        }

        // Case 2: the page exists only on the remote side with no status. It is downloaded with a
        // null local image etag, subject to the same validation.
        if ((pageMetaDataLocal == null) && (pageMetaDataRemote != null) && (syncStatusPage == null)) {
            if (forEstimation) {
                syncResultPageEstimation.copyToLocal.add(pageId);
                return;
            }
            PSGlobal.PSLog(LOGGING_TAG + "case2 - " + pageId);

            boolean validation = false;
            if (pageMetaDataRemote.etagModel != null) {
                pageRemote = remoteStorage.getPage(pageId);
                validation = CSSyncValidator.validatePSPage(pageRemote) && (pageMetaDataRemote.etagImage != null);
            }

            if (validation) {
                copyRemotePageAndPageImageToLocal(pageRemote, pageMetaDataRemote, null);
                syncHistory.localPageAdd++;
            }
            return;
        }

        // Case 3: the page was synced before and is now missing remotely, so it is deleted locally
        // along with its status.
        if ((pageMetaDataLocal != null) && (pageMetaDataRemote == null) && (syncStatusPage != null)) {
            if (forEstimation) {
                syncResultPageEstimation.deleteFromLocal.add(pageId);
                return;
            }
            PSGlobal.PSLog(LOGGING_TAG + "case3 - " + pageId);
            appDataStorage.deletePage(pageId);
            appDataStorage.deleteSyncStatusPage(pageId);
            syncHistory.localPageTrash++;
            return;
        }

        // Case 4: the page was synced before and is now missing locally, so it is deleted remotely
        // along with its status.
        if ((pageMetaDataLocal == null) && (pageMetaDataRemote != null) && (syncStatusPage != null)) {
            if (forEstimation) {
                syncResultPageEstimation.deleteFromRemote.add(pageId);
                return;
            }
            PSGlobal.PSLog(LOGGING_TAG + "case4 - " + pageId);
            callbackProgress();
            remoteStorage.deletePage(pageId);
            appDataStorage.deleteSyncStatusPage(pageId);
            syncHistory.remotePageTrash++;
            return;
        }

        if ((pageMetaDataLocal != null) && (pageMetaDataRemote != null) && (syncStatusPage == null)) {
            PSGlobal.PSLog(LOGGING_TAG + "case5 - " + pageId);

            // Case 5 needs both the model etags and the image etags to match before it only stores
            // a status. A mismatch in either goes to conflict resolution.
            boolean modelEqual = EtagUtil.isEtagEquals(pageMetaDataLocal.etagModel, pageMetaDataRemote.etagModel);
            boolean imageEqual = EtagUtil.isEtagEquals(pageMetaDataLocal.etagImage, pageMetaDataRemote.etagImage);
            if (modelEqual && imageEqual) {
                if (forEstimation) {
                    syncResultPageEstimation.updateSyncStatus.add(pageId);
                    return;
                }
                String etagModelLocal = pageMetaDataLocal.etagModel;
                String etagImageLocal = pageMetaDataLocal.etagImage;
                storePageSyncStatus(pageId, etagModelLocal, pageMetaDataRemote.etagModel, etagImageLocal, pageMetaDataRemote.etagImage);
                return;
            }

            if (forEstimation) {
                syncResultPageEstimation.resolveConflict.add(pageId);
                return;
            }
            pageConflictResolution(pageId, pageMetaDataLocal, pageMetaDataRemote);
            return;
        }

        // Case 6: the page is gone from both sides, so only its status record is removed.
        if ((pageMetaDataLocal == null) && (pageMetaDataRemote == null) && (syncStatusPage != null)) {
            if (forEstimation) {
                syncResultPageEstimation.updateSyncStatus.add(pageId);
                return;
            }
            PSGlobal.PSLog(LOGGING_TAG + "case6 - " + pageId);
            appDataStorage.deleteSyncStatusPage(pageId);
            return;
        }

        if ((pageMetaDataLocal != null) && (pageMetaDataRemote != null) && (syncStatusPage != null)) {
            PSGlobal.PSLog(LOGGING_TAG + "case7 - " + pageId);

            // Example: only the local image was edited. imageEqualLocal is false, so local is
            // false, while remote stays true. The result is case 7.2: upload the local page,
            // falling back to a download, then to storing the current etags.
            boolean modelEqualLocal = EtagUtil.isEtagEquals(pageMetaDataLocal.etagModel, syncStatusPage.etagModelLocal);
            boolean imageEqualLocal = EtagUtil.isEtagEquals(pageMetaDataLocal.etagImage, syncStatusPage.etagImageLocal);
            boolean modelEqualRemote = EtagUtil.isEtagEquals(pageMetaDataRemote.etagModel, syncStatusPage.etagModelRemote);
            boolean imageEqualRemote = EtagUtil.isEtagEquals(pageMetaDataRemote.etagImage, syncStatusPage.etagImageRemote);

            boolean local = modelEqualLocal && imageEqualLocal;
            boolean remote = modelEqualRemote && imageEqualRemote;
            if (local && remote) {
                if (forEstimation) {
                    syncResultPageEstimation.nothingTodo.add(pageId);
                    return;
                }
                PSGlobal.PSLog(LOGGING_TAG + "case7.1 - " + pageId);
                return;
            }
            if (!local && remote) {
                if (forEstimation) {
                    syncResultPageEstimation.copyToRemote.add(pageId);
                    return;
                }
                PSGlobal.PSLog(LOGGING_TAG + "case7.2 - " + pageId);
                if (pageMetaDataLocal.etagModel != null) {
                    pageLocal = appDataStorage.getPage(pageId);
                }
                if (CSSyncValidator.validatePSPage(pageLocal) && pageMetaDataLocal.etagImage != null) {
                    copyLocalPageAndPageImageToRemote(pageLocal, pageMetaDataLocal, pageMetaDataRemote.etagImage);
                    syncHistory.remotePageUpdate++;
                    return;
                }

                if (pageMetaDataRemote.etagModel != null) {
                    pageRemote = remoteStorage.getPage(pageId);
                }
                if (CSSyncValidator.validatePSPage(pageRemote) && pageMetaDataRemote.etagImage != null) {
                    copyRemotePageAndPageImageToLocal(pageRemote, pageMetaDataRemote, pageMetaDataLocal.etagImage);
                    syncHistory.localPageUpdate++;
                } else {
                    storePageSyncStatus(pageId, pageMetaDataLocal.etagModel, pageMetaDataRemote.etagModel, pageMetaDataLocal.etagImage, pageMetaDataRemote.etagImage);
                }
                return;
            }
            if (local && !remote) {
                if (forEstimation) {
                    syncResultPageEstimation.copyToLocal.add(pageId);
                    return;
                }
                PSGlobal.PSLog(LOGGING_TAG + "case7.3 - " + pageId);
                if (pageMetaDataRemote.etagModel != null) {
                    pageRemote = remoteStorage.getPage(pageId);
                }
                if (CSSyncValidator.validatePSPage(pageRemote) && pageMetaDataRemote.etagImage != null) {
                    copyRemotePageAndPageImageToLocal(pageRemote, pageMetaDataRemote, pageMetaDataLocal.etagImage);
                    syncHistory.localPageUpdate++;
                    return;
                }

                if (pageMetaDataLocal.etagModel != null) {
                    pageLocal = appDataStorage.getPage(pageId);
                }
                if (CSSyncValidator.validatePSPage(pageLocal) && pageMetaDataLocal.etagImage != null) {
                    copyLocalPageAndPageImageToRemote(pageLocal, pageMetaDataLocal, pageMetaDataRemote.etagImage);
                    syncHistory.remotePageUpdate++;
                } else {
                    storePageSyncStatus(pageId, pageMetaDataLocal.etagModel, pageMetaDataRemote.etagModel, pageMetaDataLocal.etagImage, pageMetaDataRemote.etagImage);
                }
                return;
            }
            if (!local && !remote) {
                if (forEstimation) {
                    syncResultPageEstimation.resolveConflict.add(pageId);
                    return;
                }
                PSGlobal.PSLog(LOGGING_TAG + "case7.4 - " + pageId);
                // Both sides changed: the newer dateModify wins in pageConflictResolution, with
                // ties going to local.
                pageConflictResolution(pageId, pageMetaDataLocal, pageMetaDataRemote);
            }
        }
    }

    /**
     * Only sets the flag. sync() notices it at its next checkpoint, after the current item
     * finishes. The last folder loop in sync() has no checkpoint, so once it has started it runs
     * to the end.
     */
    public void cancelSync() {
        syncCancel = true;
    }

    public boolean isSyncCanceled() {
        return syncCancel;
    }

    /**
     * Replaces the listener used for progress callbacks. sync() overwrites it with its own
     * argument.
     */
    public void setListener(PSSyncStorageManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Runs one complete sync on the calling thread and blocks until it ends. Storage, account and
     * metadata errors propagate to the caller, as does a SyncCriteriaException thrown between
     * items. forceSync is handed to the sync-criteria check made after each item.
     */
    public void sync(PSSyncStorageManagerListener listener, boolean forceSync) throws Exception {

        this.listener = listener;
        this.forceSync = forceSync;

        // If onSyncStart throws, a history row is created; a failure to read the account here is
        // only printed. The row is then marked failed, the listener is told, and the method
        // returns without touching either storage.
        if (listener != null) {
            try {
                listener.onSyncStart();
            } catch (Exception e) {
                try {
                    syncHistoryCreate(remoteStorage.getSyncAccount());
                } catch (Exception noAccount) {
                    noAccount.printStackTrace();
                }
                syncHistoryFailed(e);
                listener.onSyncFailed(e);
                return;
            }
        }

        boolean isRemoteStorageInitNew = false;
        try {
            // A failed init is logged and propagates out of sync().
            isRemoteStorageInitNew = remoteStorage.init();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        // The account is read before the history row is created, so a failure here leaves sync()
        // with no history row for this run.
        CSSyncAccount syncAccountRemote = null;
        try {
            syncAccountRemote = remoteStorage.getSyncAccount();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        // an account that cannot be compared counts as a new one
        boolean isNewAccount = true;
        try {
            isNewAccount = !isSameSyncAccount(syncAccountRemote, appDataStorage.getSyncAccount());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // From here on the row exists, and the cancel and end helpers update it.
        syncHistoryCreate(syncAccountRemote);
        PSGlobal.PSLog(LOGGING_TAG + "isRemoteStorageInitNew:" + isRemoteStorageInitNew);
        PSGlobal.PSLog(LOGGING_TAG + "isSameSyncAccount:" + !isNewAccount);

        // Existing statuses only describe the previous remote state or account, so they are
        // cleared. Otherwise an item that is local with a status but missing from a fresh remote
        // would hit case 3 and be deleted locally. With no status, it falls into case 1, 2 or 5
        // instead.
        if (isRemoteStorageInitNew || isNewAccount) {
            PSGlobal.PSLog(LOGGING_TAG + "deleteAllSyncStatus");
            try {
                appDataStorage.deleteAllSyncStatus();
            } catch (PSException e) {
                e.printStackTrace();
                throw e;
            }
        }
        // Saves the remote account locally, so the next run finds a matching account and keeps the
        // statuses.
        if (isNewAccount) {
            appDataStorage.setSyncAccount(syncAccountRemote);
        }

        // Cancel checkpoint before any metadata is loaded. The run ends as cancelled with no
        // listener progress.
        if (syncCancel) {
            syncHistoryCancel();
            if (listener != null) {
                listener.onSyncCancel();
            }
            return;
        }

        // Page metadata is loaded from both sides before document and folder metadata. Each load
        // is followed by a cancel checkpoint.
        try {
            appDataPageMetaDataList = appDataStorage.getPageMetadataList();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        try {
            remotePageMetaDataList = remoteStorage.getPageMetadataList();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        if (syncCancel) {
            syncHistoryCancel();
            if (listener != null) {
                listener.onSyncCancel();
            }
            return;
        }
        syncPageIdList = getSyncPageIdList();

        try {
            appDataDocumentMetaDataList = appDataStorage.getDocumentMetadataList();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        // As with the page lists and the local document list, failures from here on propagate out
        // of sync().
        remoteDocumentMetaDataList = remoteStorage.getDocumentMetadataList();

        if (syncCancel) {
            syncHistoryCancel();
            if (listener != null) {
                listener.onSyncCancel();
            }
            return;
        }
        // The document IDs are merged before the folder lists are fetched, so a cancel at the next
        // checkpoint leaves the folder lists unloaded.
        syncDocumentIdList = getSyncDocumentIdList();

        appDataFolderMetaDataList = appDataStorage.getFolderMetadataList();
        remoteFolderMetaDataList = remoteStorage.getFolderMetadataList();

        if (syncCancel) {
            syncHistoryCancel();
            if (listener != null) {
                listener.onSyncCancel();
            }
            return;
        }


        syncFolderIdList = getSyncFolderIdList();

        // Every merged ID counts once. For example, 2 folders, 3 documents and 10 pages give a
        // totalProgress of 15.
        progress = 0;
        totalProgress = syncFolderIdList.size() + syncDocumentIdList.size() + syncPageIdList.size();

        syncHistoryTotal(syncFolderIdList.size(),syncDocumentIdList.size(),syncPageIdList.size());

        // Estimation run: every ID is classified into exactly one list without any copy, delete or
        // status write. Pages are classified first, then documents, then folders.
        syncResultPageEstimation = new SyncResult<>();
        syncResultDocumentEstimation = new SyncResult<>();
        syncResultFolderEstimation = new SyncResult<>();
        for (Integer pageId : syncPageIdList) {
            syncPage(pageId, true);
        }

        for (Integer documentId : syncDocumentIdList) {
            syncDocument(documentId, true,true);
        }

        for (Integer folderId : syncFolderIdList) {
            syncDocument(folderId, false, true);
        }

        // If every ID was classified as nothing to do, the run is recorded as a success with
        // onSyncSucceed(false) and no progress callbacks. Example: a total of 15 with 15
        // nothingTodo entries ends here.
        int estimateTotalProgress = syncResultPageEstimation.nothingTodo.size() + syncResultDocumentEstimation.nothingTodo.size() + syncResultFolderEstimation.nothingTodo.size();
        if ( estimateTotalProgress == totalProgress) {
            syncHistorySuccess();
            if (listener != null) {
                listener.onSyncSucceed(false);
            }
            return;
        }

        // Reached only when at least one item needs work. The start time and onSyncProgressStart
        // mark the beginning of visible progress.
        syncHistoryStart();
        if (listener != null) {
            listener.onSyncProgressStart(totalProgress);
        }

        // The pass lists are recreated each run, so IDs from a previous run on the same instance
        // are not carried over.
        firstSyncPageIdList = new ArrayList<>();
        secondSyncPageIdList = new ArrayList<>();
        firstSyncDocumentIdList = new ArrayList<>();
        secondSyncDocumentIdList = new ArrayList<>();
        firstSyncFolderIdList = new ArrayList<>();
        secondSyncFolderIdList = new ArrayList<>();

        // first pass: no-ops and status updates; second pass: copies, conflicts and deletions
        firstSyncPageIdList.addAll(syncResultPageEstimation.nothingTodo);
        firstSyncPageIdList.addAll(syncResultPageEstimation.updateSyncStatus);
        secondSyncPageIdList.addAll(syncResultPageEstimation.copyToRemote);
        secondSyncPageIdList.addAll(syncResultPageEstimation.copyToLocal);
        secondSyncPageIdList.addAll(syncResultPageEstimation.resolveConflict);
        secondSyncPageIdList.addAll(syncResultPageEstimation.deleteFromRemote);
        secondSyncPageIdList.addAll(syncResultPageEstimation.deleteFromLocal);

        firstSyncDocumentIdList.addAll(syncResultDocumentEstimation.nothingTodo);
        firstSyncDocumentIdList.addAll(syncResultDocumentEstimation.updateSyncStatus);
        secondSyncDocumentIdList.addAll(syncResultDocumentEstimation.copyToRemote);
        secondSyncDocumentIdList.addAll(syncResultDocumentEstimation.copyToLocal);
        secondSyncDocumentIdList.addAll(syncResultDocumentEstimation.resolveConflict);
        secondSyncDocumentIdList.addAll(syncResultDocumentEstimation.deleteFromRemote);
        secondSyncDocumentIdList.addAll(syncResultDocumentEstimation.deleteFromLocal);

        firstSyncFolderIdList.addAll(syncResultFolderEstimation.nothingTodo);
        firstSyncFolderIdList.addAll(syncResultFolderEstimation.updateSyncStatus);
        secondSyncFolderIdList.addAll(syncResultFolderEstimation.copyToRemote);
        secondSyncFolderIdList.addAll(syncResultFolderEstimation.copyToLocal);
        secondSyncFolderIdList.addAll(syncResultFolderEstimation.resolveConflict);
        secondSyncFolderIdList.addAll(syncResultFolderEstimation.deleteFromRemote);
        secondSyncFolderIdList.addAll(syncResultFolderEstimation.deleteFromLocal);

        // First pass over pages. Each call re-derives its case from current state. After the item,
        // progress is incremented, the cancel flag is checked, and then the sync criteria are
        // checked.
        for (Integer pageId : firstSyncPageIdList) {
            syncPage(pageId, false);
            progress++;
            if (syncCancel) {
                break;
            }
            checkToThrowSyncCriteriaException();
        }

        // Cancel checkpoint. The items finished so far stay applied, and only the history and the
        // listener are told.
        if (syncCancel) {
            syncHistoryCancel();
            if (listener != null) {
                listener.onSyncCancel();
            }
            return;
        }

        // First pass over documents: nothingTodo and status-only items, with the same progress,
        // cancel and criteria handling as for pages.
        for (Integer documentId : firstSyncDocumentIdList) {
            syncDocument(documentId, true, false);
            progress++;
            if (syncCancel) {
                break;
            }
            checkToThrowSyncCriteriaException();
        }

        if (syncCancel) {
            syncHistoryCancel();
            if (listener != null) {
                listener.onSyncCancel();
            }
            return;
        }

        // First pass over folders, handled the same way as pages and documents.
        for (Integer folderId : firstSyncFolderIdList) {
            syncDocument(folderId, false, false);
            progress++;
            if (syncCancel) {
                break;
            }
            checkToThrowSyncCriteriaException();
        }

        if (syncCancel) {
            syncHistoryCancel();
            if (listener != null) {
                listener.onSyncCancel();
            }
            return;
        }

        // Second pass: copies, conflicts and deletions, in the order pages, then documents, then
        // folders. All status-only updates are finished before any of these begin.
        for (Integer pageId : secondSyncPageIdList) {
            syncPage(pageId, false);
            progress++;
            if (syncCancel) {
                break;
            }
            checkToThrowSyncCriteriaException();
        }

        if (syncCancel) {
            syncHistoryCancel();
            if (listener != null) {
                listener.onSyncCancel();
            }
            return;
        }

        for (Integer documentId : secondSyncDocumentIdList) {
            syncDocument(documentId, true, false);
            progress++;
            if (syncCancel) {
                break;
            }
            checkToThrowSyncCriteriaException();
        }

        if (syncCancel) {
            syncHistoryCancel();
            if (listener != null) {
                listener.onSyncCancel();
            }
            return;
        }

        // The final folder pass checks neither the cancel flag nor the sync criteria, so once it
        // begins, every remaining folder is processed.
        for (Integer folderId : secondSyncFolderIdList) {
            syncDocument(folderId, false, false);
            progress++;
        }

        // Every ID sits in exactly one pass list, so progress now equals totalProgress, for
        // example 15 of 15. This last callback reports the finished state.
        callbackProgress();

        // The success row keeps the counters gathered during the passes. onSyncSucceed(true) tells
        // the listener that some work was needed.
        syncHistorySuccess();
        if (listener != null) {
            listener.onSyncSucceed(true);
        }
    }



}
