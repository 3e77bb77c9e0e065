/*
 * Stores sync data in Google Drive under a named root folder. Document, folder and page models go
 * as JSON files into a "data" subfolder, and page images go as JPEGs into an "image" subfolder.
 * init must run first: it obtains the Drive service, then finds or creates the root and both
 * subfolders. The metadata list methods fill a per-folder listing cache, and the get, copy and
 * delete methods look files up by name only in that cache. Any UserRecoverableAuthIOException or
 * SecurityException from a Drive call revokes access and is rethrown as
 * RemoteSyncPermissionException.
 */
package com.elvotia.app.sync.storage;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.gson.Gson;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.google.GoogleAuthManager;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.sync.CSFileSyncUtil;
import com.elvotia.app.sync.CSSyncAccount;
import com.elvotia.app.sync.CSSyncConstants;
import com.elvotia.app.sync.exception.RemoteSyncPermissionException;
import com.elvotia.app.sync.metadata.CSDocumentMetaData;
import com.elvotia.app.sync.metadata.CSPageMetaData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class CSGoogleDriveSyncableStorage implements CSSyncableStorage {
    /**
     * Names of the two subfolders under the root; init matches existing subfolders against these
     * exact names.
     */
    private static final String DATA_DIR = "data";
    private static final String IMAGE_DIR = "image";

    /**
     * Drive's folder mime type. DriveFile derives isDir from it, and getFolder(String, DriveFile)
     * filters on it.
     */
    private static final String MIME_TYPE_FOLDER = "application/vnd.google-apps.folder";
    private static final String SPACES = "drive";
    /**
     * Limits each listed file to these four properties, which are the only ones DriveFile reads;
     * any new DriveFile property also has to be requested here.
     */
    private static final String FIELDS = "files(id,name,md5Checksum,mimeType)";
    private String LOGGING_TAG = "PSSync-CSGoogleDriveSyncableStorage:";

    /**
     * Set by init. Every Drive call dereferences it, so no other storage method may run before
     * init succeeds.
     */
    private Drive driveService;

    /**
     * Root sync folder and its JSON and image subfolders, all null until init assigns them.
     */
    private CSGoogleDriveSyncableStorage.DriveFile dir;
    private CSGoogleDriveSyncableStorage.DriveFile dataDir;
    private CSGoogleDriveSyncableStorage.DriveFile imageDir;

    /**
     * Per-folder listing cache keyed by folder id ("root" for null), each mapping file name to its
     * entry. It is filled once per key by listFilesFromMem; files created or trashed through this
     * instance are added or dropped, so a retried sync on the same instance sees them.
     */
    private HashMap<String, HashMap<String, CSGoogleDriveSyncableStorage.DriveFile>> folderListFiles = new HashMap<>();

    /**
     * Non-null only between batchStart and batchExecute; createFolderBatch queues its requests
     * into it.
     */
    private BatchRequest batchRequest;

    private String dirName;

    /**
     * Snapshot of the properties in FIELDS for one Drive file. It does not override equals, so
     * trashFile removes cache entries by identity.
     */
    public class DriveFile {
        @NonNull
        public String id;
        @NonNull
        public String name;
        public String md5Checksum;
        public String mimeType;
        public boolean isDir;

        /**
         * isDir is true only for the Drive folder mime type; any other or missing mime type counts
         * as a file.
         */
        public DriveFile(@NonNull com.google.api.services.drive.model.File file) {
            this.isDir = MIME_TYPE_FOLDER.equals(file.getMimeType());
            this.id = file.getId();
            this.name = file.getName();
            this.md5Checksum = file.getMd5Checksum();
            this.mimeType = file.getMimeType();
        }

        public boolean isFile() {
            return !isDir;
        }
    }

    /**
     * Receives the created resource of a queued request. createFolderBatch calls it only for
     * successful entries.
     */
    public interface DriveBatchCallback<T> {
        void onSuccess(T file) throws IOException;
    }

    /**
     * Only stores the root folder name; nothing touches Drive until init.
     */
    public CSGoogleDriveSyncableStorage(String dirName) {
        this.dirName = dirName;
    }

    @Override
    public boolean init() throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "init");

        driveService = GoogleAuthManager.sharedInstance().getDriveService();
        if (driveService == null) {
            throw new RemoteSyncPermissionException(null);
        }

        boolean created = false;

        // A null parent searches the top level of My Drive ("root").
        dir = getFolder(dirName, null);
        if (dir == null) {
            dir = createFolder(dirName, null);
            created = true;
        } else {
            // Uses listFiles directly, so this listing of the root is not cached. Listings are
            // ordered by name and then modifiedTime, so when several subfolders share a name, the
            // most recently modified one is assigned last and wins.
            Collection<CSGoogleDriveSyncableStorage.DriveFile> docFiles = listFiles(dir);
            for (CSGoogleDriveSyncableStorage.DriveFile file : docFiles) {
                if (file.isDir) {
                    if (file.name.equals(DATA_DIR)) {
                        this.dataDir = file;
                    } else if (file.name.equals(IMAGE_DIR)) {
                        this.imageDir = file;
                    }
                }
            }
        }

        // A freshly created root has neither subfolder, so both are created in one batch request.
        // If a queued create fails, its field stays null because onFailure does nothing. A failure
        // of the whole batch propagates from batchExecute. created is still set to true.
        if (dataDir == null && imageDir == null) {
            // batchStart must come before the queued creates, since createFolderBatch queues into
            // batchRequest.
            batchStart();
            createFolderBatch(DATA_DIR, dir, new CSGoogleDriveSyncableStorage.DriveBatchCallback<File>() {
                @Override
                public void onSuccess(File result) throws IOException {
                    dataDir = new DriveFile(result);
                }
            });
            createFolderBatch(IMAGE_DIR, dir, new CSGoogleDriveSyncableStorage.DriveBatchCallback<File>() {
                @Override
                public void onSuccess(File result) throws IOException {
                    imageDir = new DriveFile(result);
                }
            });
            // The callbacks run while the batch executes, so dataDir and imageDir are only set
            // once this returns.
            batchExecute();
            created = true;
        } else if (dataDir == null) {
            dataDir = createFolder(DATA_DIR, dir);
            created = true;
        } else if (imageDir == null) {
            imageDir = createFolder(IMAGE_DIR, dir);
            created = true;
        }

        return created;
    }

    @Override
    public CSSyncAccount getSyncAccount() throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "getAccount");

        GoogleAuthManager googleAuthManager = GoogleAuthManager.sharedInstance();
        if (!googleAuthManager.isDriveSignedIn()) {
            throw new RemoteSyncPermissionException(null);
        }

        return googleAuthManager.getAccount();
    }

    @Override
    public CSSyncableStorage.PSStorageInfo getStorageInfo() throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "getStorageInfo");

        return getDriveStorageInfo();
    }

    @Override
    public List<CSDocumentMetaData> getDocumentMetadataList() throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "getDocumentMetadataList");

        List<CSDocumentMetaData> metadataList = new ArrayList<CSDocumentMetaData>();

        Collection<CSGoogleDriveSyncableStorage.DriveFile> files = listFilesFromMem(dataDir);
        for (CSGoogleDriveSyncableStorage.DriveFile file : files) {
            if (file.isFile()) {
                String filename = file.name;
                // CSFileSyncUtil classifies each name, so JSON files of other kinds in the same
                // folder are skipped.
                if (CSFileSyncUtil.getPageFileSyncType(filename) == CSSyncConstants.PSFileSyncType.DocumentJSONModel) {
                    PSGlobal.PSLog(LOGGING_TAG + "Document List - " + filename);
                    CSDocumentMetaData metaData = new CSDocumentMetaData();
                    metaData.documentId = CSFileSyncUtil.getIdFromFilename(filename);
                    metaData.etagModel = file.md5Checksum;
                    metadataList.add(metaData);
                }
            }
        }

        return metadataList;
    }

    @Override
    public List<CSDocumentMetaData> getFolderMetadataList() throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "getFolderMetadataList");

        List<CSDocumentMetaData> metadataList = new ArrayList<CSDocumentMetaData>();

        Collection<CSGoogleDriveSyncableStorage.DriveFile> files = listFilesFromMem(dataDir);
        for (CSGoogleDriveSyncableStorage.DriveFile file : files) {
            if (file.isFile()) {
                String filename = file.name;
                if (CSFileSyncUtil.getPageFileSyncType(filename) == CSSyncConstants.PSFileSyncType.FolderJSONModel) {
                    PSGlobal.PSLog(LOGGING_TAG + "Folder List - " + filename);
                    CSDocumentMetaData metaData = new CSDocumentMetaData();
                    metaData.documentId = CSFileSyncUtil.getIdFromFilename(filename);
                    metaData.etagModel = file.md5Checksum;
                    metadataList.add(metaData);
                }
            }
        }

        return metadataList;
    }

    @Override
    public List<CSPageMetaData> getPageMetadataList() throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "getPageMetadataList");

        List<CSPageMetaData> metadataList = new ArrayList<CSPageMetaData>();

        {
            Collection<CSGoogleDriveSyncableStorage.DriveFile> files = listFilesFromMem(dataDir);
            for (CSGoogleDriveSyncableStorage.DriveFile file : files) {
                if (file.isFile()) {
                    String filename = file.name;
                    if (CSFileSyncUtil.getPageFileSyncType(filename) == CSSyncConstants.PSFileSyncType.PageJSONModel) {
                        PSGlobal.PSLog(LOGGING_TAG + "Page Json List - " + filename);
                        CSPageMetaData metaData = new CSPageMetaData();
                        metaData.pageId = CSFileSyncUtil.getIdFromFilename(filename);
                        metaData.etagModel = file.md5Checksum;
                        metadataList.add(metaData);
                    }
                }
            }
        }
        {
            Collection<CSGoogleDriveSyncableStorage.DriveFile> files = listFilesFromMem(imageDir);
            for (CSGoogleDriveSyncableStorage.DriveFile file : files) {
                if (file.isFile()) {
                    String filename = file.name;
                    if (CSFileSyncUtil.getPageFileSyncType(filename) == CSSyncConstants.PSFileSyncType.PageResultJPGImage) {
                        PSGlobal.PSLog(LOGGING_TAG + "Page Image List - " + filename);
                        CSPageMetaData metaData = new CSPageMetaData();
                        metaData.pageId = CSFileSyncUtil.getIdFromFilename(filename);
                        // indexOf uses CSPageMetaData.equals to find an entry from the JSON pass
                        // that matches this image.
                        int index = metadataList.indexOf(metaData);
                        if (index >= 0) {
                            metaData = metadataList.get(index);
                        } else {
                            metadataList.add(metaData);
                        }
                        // Applied to either the found entry or the newly added one.
                        metaData.etagImage = file.md5Checksum;
                    }
                }
            }
        }
        return metadataList;
    }

    @Override
    public DocumentModel getDocument(int documentID) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "getDocument - " + documentID);

        String filename = getDocumentModelFileName(documentID);
        InputStream inputStream = null;
        InputStreamReader inputReader = null;

        CSGoogleDriveSyncableStorage.DriveFile docFile = getDocumentModelFile(documentID);
        if (docFile == null) {
            throw new FileNotFoundException(filename);
        }

        try {
            inputStream = downloadFileAsInputStream(docFile);
            Gson gson = CSFileSyncUtil.getGsonSerialization();
            inputReader = new InputStreamReader(inputStream);
            return gson.fromJson(inputReader, DocumentModel.class);
        } catch (Throwable ignored) {
        } finally {
            // closeQuietly ignores null, so it handles a download that failed before either stream
            // was assigned.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(inputReader);
        }

        return null;
    }

    @Override
    public DocumentModel getFolder(int documentID) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "getFolder - " + documentID);

        String filename = getFolderModelFileName(documentID);
        InputStream inputStream = null;
        InputStreamReader inputReader = null;

        CSGoogleDriveSyncableStorage.DriveFile folderFile = getFolderModelFile(documentID);
        if (folderFile == null) {
            throw new FileNotFoundException(filename);
        }

        try {
            inputStream = downloadFileAsInputStream(folderFile);
            Gson gson = CSFileSyncUtil.getGsonSerialization();
            inputReader = new InputStreamReader(inputStream);
            return gson.fromJson(inputReader, DocumentModel.class);
        } catch (Throwable ignored) {
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(inputReader);
        }

        return null;
    }

    @Override
    public Page getPage(int pageID) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "getPage - " + pageID);

        String filename = getPageModelFileName(pageID);
        InputStream inputStream = null;
        InputStreamReader inputReader = null;

        CSGoogleDriveSyncableStorage.DriveFile pageFile = getPageModelFile(pageID);
        if (pageFile == null) {
            throw new FileNotFoundException(filename);
        }

        try {
            inputStream = downloadFileAsInputStream(pageFile);
            Gson gson = CSFileSyncUtil.getGsonSerialization();
            inputReader = new InputStreamReader(inputStream);
            return gson.fromJson(inputReader, Page.class);
        } catch (Throwable ignored) {
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(inputReader);
        }

        return null;
    }

    @Override
    public InputStream getPageImageInputStream(int pageID) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "getPageImageInputStream - " + pageID);

        String filename = getPageImageFileName(pageID);
        CSGoogleDriveSyncableStorage.DriveFile imageFile = getPageImageFile(pageID);
        if (imageFile == null) {
            throw new FileNotFoundException(filename);
        }

        return downloadFileAsInputStream(imageFile);
    }

    @Override
    public void copyDocument(DocumentModel documentModel) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "copyDocument - " + documentModel.documentID);

        storeDocumentModel(documentModel);
    }

    @Override
    public void copyFolder(DocumentModel folderModel) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "copyFolder - " + folderModel.documentID);

        storeFolderModel(folderModel);
    }

    @Override
    public void copyPage(Page page) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "copyPage - " + page.pageID);

        storePageModel(page);
    }

    @Override
    public void copyPageImage(int pageID, InputStream imageInputStream) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "copyPageImage - " + pageID);

        String filename = getPageImageFileName(pageID);
        // The image's existence is decided by the imageDir cache, which getPageMetadataList fills.
        CSGoogleDriveSyncableStorage.DriveFile file = getFileFromMem(filename, imageDir);
        if (file == null) {
            // A failure while creating closes the stream and propagates, as one from updateFile
            // does, so the page is not recorded as synced.
            try {
                createFileJpg(filename, imageDir, imageInputStream);
            } catch (Throwable e) {
                IOUtils.closeQuietly(imageInputStream);
                throw e;
            }
        } else {
            try {
                updateFile(file, imageInputStream);
            } catch (Throwable e) {
                IOUtils.closeQuietly(imageInputStream);
                throw e;
            }
        }

        // Closes the stream on every path that reaches this line.
        IOUtils.closeQuietly(imageInputStream);
    }

    @Override
    public void deleteDocument(int documentID) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "deleteDocument - " + documentID);

        CSGoogleDriveSyncableStorage.DriveFile file = getDocumentModelFile(documentID);
        if (file != null) {
            // Trashing moves the file to Drive trash. Listings query trashed = false, so the file
            // drops out of later listings and of this session's cache.
            trashFile(file);
        }
    }

    @Override
    public void deleteFolder(int documentID) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "deleteFolder - " + documentID);

        CSGoogleDriveSyncableStorage.DriveFile file = getFolderModelFile(documentID);
        if (file != null) {
            trashFile(file);
        }
    }

    @Override
    public void deletePage(int pageID) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "deletePage - " + pageID);

        CSGoogleDriveSyncableStorage.DriveFile file = getPageModelFile(pageID);
        if (file != null) {
            trashFile(file);
        }

        file = getPageImageFile(pageID);
        if (file != null) {
            trashFile(file);
        }
    }

    @NonNull
    private Collection<CSGoogleDriveSyncableStorage.DriveFile> listFilesFromMem(CSGoogleDriveSyncableStorage.DriveFile dirDriveFile) throws Exception {
        String folderKey = parentToFolderListFilesKey(dirDriveFile);
        HashMap<String, CSGoogleDriveSyncableStorage.DriveFile> hashMap = folderListFiles.get(folderKey);
        if (hashMap != null) {
            PSGlobal.PSLog(LOGGING_TAG + "listFilesFromMem in - " + (dirDriveFile == null ? "root" : dirDriveFile.name));
            return hashMap.values();
        }

        hashMap = new HashMap<>();
        Collection<CSGoogleDriveSyncableStorage.DriveFile> files = listFiles(dirDriveFile);
        for (CSGoogleDriveSyncableStorage.DriveFile file : files) {
            hashMap.put(file.name, file);
        }
        folderListFiles.put(folderKey, hashMap);

        return hashMap.values();
    }

    @NonNull
    private Collection<CSGoogleDriveSyncableStorage.DriveFile> listFiles(CSGoogleDriveSyncableStorage.DriveFile dirDriveFile) throws Exception {
        String parentID = dirDriveFile != null ? dirDriveFile.id : "root";

        PSGlobal.PSLog(LOGGING_TAG + "listFiles in - " + (dirDriveFile != null ? dirDriveFile.name : "root"));

        List<CSGoogleDriveSyncableStorage.DriveFile> resList = new ArrayList<>();
        String pageToken = null;
        do {
            Drive.Files.List req = driveService.files().list()
                    .setSpaces(SPACES)
                    .setPageToken(pageToken)
                    .setOrderBy("name,modifiedTime")
                    .setFields("nextPageToken," + FIELDS)
                    .setPageSize(1000);
            FileList driveFiles = null;
            try {
                // A null folder uses Drive's "root" alias, the same key parentToFolderListFilesKey
                // uses for the cache.
                String q = "trashed = false" +
                        " and '" + parentID + "' in parents";
                driveFiles = req.setQ(q).execute();
            } catch (UserRecoverableAuthIOException | SecurityException e) {
                // Access is revoked before rethrowing, so the user has to sign in again before a
                // later sync can reach Drive.
                GoogleAuthManager.sharedInstance().revokeAccess();
                throw new RemoteSyncPermissionException(e);
            }
            for (com.google.api.services.drive.model.File driveFile : driveFiles.getFiles()) {
                resList.add(new CSGoogleDriveSyncableStorage.DriveFile(driveFile));
            }

            pageToken = driveFiles.getNextPageToken();
        } while (pageToken != null);

        return resList;
    }

    private CSGoogleDriveSyncableStorage.DriveFile getFolder(@NonNull String folderName, CSGoogleDriveSyncableStorage.DriveFile dirDriveFile) throws Exception {
        // Makes a single request without paging and returns null when nothing matches. Results are
        // ordered by modifiedTime ascending.
        String parentID = dirDriveFile != null ? dirDriveFile.id : "root";

        PSGlobal.PSLog(LOGGING_TAG + "getFolder - " + folderName);

        Drive.Files.List req = driveService.files().list()
                .setSpaces(SPACES)
                .setFields(FIELDS)
                .setOrderBy("modifiedTime");
        try {
            // Escape backslashes and quotes so the name stays a single query literal
            String escapedName = folderName.replace("\\", "\\\\").replace("'", "\\'");
            String q = "trashed = false" +
                    " and mimeType = '" + MIME_TYPE_FOLDER + "'" +
                    " and '" + parentID + "' in parents" +
                    " and name = '" + escapedName + "'";
            FileList driveFiles = req.setQ(q).execute();
            if (driveFiles.getFiles().isEmpty()) {
                return null;
            }
            // Most recently modified match
            return new CSGoogleDriveSyncableStorage.DriveFile(driveFiles.getFiles().get(driveFiles.getFiles().size() - 1));
        } catch (UserRecoverableAuthIOException | SecurityException e) {
            GoogleAuthManager.sharedInstance().revokeAccess();
            throw new RemoteSyncPermissionException(e);
        }
    }

    private CSSyncableStorage.PSStorageInfo getDriveStorageInfo() throws Exception {
        // Available space is limit minus usage; for example, a limit of 15000000000 bytes with
        // 4000000000 used gives 11000000000.
        PSGlobal.PSLog(LOGGING_TAG + "getDriveStorageInfo");
        try {
            About.StorageQuota quota = driveService.about().get().setFields("storageQuota").execute().getStorageQuota();
            CSSyncableStorage.PSStorageInfo storageInfo = new CSSyncableStorage.PSStorageInfo();
            storageInfo.storageQuota = quota.getLimit();
            storageInfo.storageAvailable = quota.getLimit() - quota.getUsage();
            return storageInfo;
        } catch (UserRecoverableAuthIOException | SecurityException e) {
            GoogleAuthManager.sharedInstance().revokeAccess();
            throw new RemoteSyncPermissionException(e);
        }
    }

    @NonNull
    private String getDocumentModelFileName(int documentID) {
        return "clearscan_sync_doc_" + documentID + ".json";
    }

    @NonNull
    private String getFolderModelFileName(int documentID) {
        return "clearscan_sync_folder_" + documentID + ".json";
    }

    @NonNull
    private String getPageImageFileName(int pageID) {
        return "clearscan_sync_page_" + pageID + ".jpg";
    }

    @NonNull
    private String getPageModelFileName(int pageID) {
        return "clearscan_sync_page_" + pageID + ".json";
    }

    /**
     * These lookups only read the cache and return null when the folder has not been listed or the
     * name is absent.
     */
    private CSGoogleDriveSyncableStorage.DriveFile getDocumentModelFile(int documentID) throws Exception {
        return getFileFromMem(getDocumentModelFileName(documentID), dataDir);
    }

    private CSGoogleDriveSyncableStorage.DriveFile getFolderModelFile(int documentID) throws Exception {
        return getFileFromMem(getFolderModelFileName(documentID), dataDir);
    }

    private CSGoogleDriveSyncableStorage.DriveFile getPageImageFile(int pageID) throws Exception {
        return getFileFromMem(getPageImageFileName(pageID), imageDir);
    }

    private CSGoogleDriveSyncableStorage.DriveFile getPageModelFile(int pageID) throws Exception {
        return getFileFromMem(getPageModelFileName(pageID), dataDir);
    }

    private CSGoogleDriveSyncableStorage.DriveFile getFileFromMem(@NonNull String filename, CSGoogleDriveSyncableStorage.DriveFile dirDriveFile) throws Exception {
        // Returns null either when the folder was never listed or when the listed folder lacks the
        // name; callers cannot tell the two apart.
        PSGlobal.PSLog(LOGGING_TAG + "getFileFromMem");

        HashMap<String, CSGoogleDriveSyncableStorage.DriveFile> hashMap = folderListFiles.get(parentToFolderListFilesKey(dirDriveFile));
        if (hashMap != null && hashMap.containsKey(filename)) {
            return hashMap.get(filename);
        }

        return null;
    }

    private void trashFile(@NonNull CSGoogleDriveSyncableStorage.DriveFile driveFile) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "trashFile - " + driveFile.name);
        // Drops the entry from every cached folder before the request. Entries passed in come from
        // the cache itself, so the identity match finds them.
        for (HashMap<String, CSGoogleDriveSyncableStorage.DriveFile> listed : folderListFiles.values()) listed.values().remove(driveFile);

        File file = new File();
        // Marks the file as trashed through a metadata update instead of deleting it permanently.
        file.setTrashed(true);
        try {
            driveService.files().update(driveFile.id, file).execute();
        } catch (UserRecoverableAuthIOException | SecurityException e) {
            GoogleAuthManager.sharedInstance().revokeAccess();
            throw new RemoteSyncPermissionException(e);
        }
    }

    private void updateFile(@NonNull CSGoogleDriveSyncableStorage.DriveFile driveFile, @NonNull InputStream inputStream) throws Exception {
        // Sends the unchanged name as metadata and replaces the content, uploaded with the mime
        // type stored in the cached entry. It does not close the stream.
        File file = new File()
                .setName(driveFile.name);
        InputStreamContent inputStreamContent = new InputStreamContent(driveFile.mimeType, inputStream);

        PSGlobal.PSLog(LOGGING_TAG + "updateFile - " + driveFile.name);
        try {
            File resultFile = driveService.files().update(driveFile.id, file, inputStreamContent).execute();
            if (resultFile == null) {
                throw new IOException("Google Drive update file failed.");
            }
        } catch (UserRecoverableAuthIOException | SecurityException e) {
            GoogleAuthManager.sharedInstance().revokeAccess();
            throw new RemoteSyncPermissionException(e);
        }
    }

    private InputStream downloadFileAsInputStream(@NonNull CSGoogleDriveSyncableStorage.DriveFile driveFile) throws Exception {
        // The caller owns the returned stream and must close it.
        PSGlobal.PSLog(LOGGING_TAG + "downloadFile - " + driveFile.name);

        try {
            return driveService.files().get(driveFile.id).executeMediaAsInputStream();
        } catch (UserRecoverableAuthIOException | SecurityException e) {
            GoogleAuthManager.sharedInstance().revokeAccess();
            throw new RemoteSyncPermissionException(e);
        }
    }

    @NonNull
    private CSGoogleDriveSyncableStorage.DriveFile createFolder(@NonNull String folderName, CSGoogleDriveSyncableStorage.DriveFile dirDriveFile) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "createFolder - " + folderName);

        try {
            com.google.api.services.drive.model.File resultFile = createFolderApi(folderName, dirDriveFile).execute();
            if (resultFile == null) {
                throw new IOException("Google Drive create folder failed");
            }
            return new CSGoogleDriveSyncableStorage.DriveFile(resultFile);
        } catch (UserRecoverableAuthIOException | SecurityException e) {
            GoogleAuthManager.sharedInstance().revokeAccess();
            throw new RemoteSyncPermissionException(e);
        }
    }

    private void createFolderBatch(@NonNull String folderName, CSGoogleDriveSyncableStorage.DriveFile dirDriveFile, final CSGoogleDriveSyncableStorage.DriveBatchCallback<File> callback) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "createFolderBatch - " + folderName);

        // Requires batchStart first. Per-request failures reach onFailure, which leaves the
        // callback uncalled.
        createFolderApi(folderName, dirDriveFile).queue(batchRequest, new JsonBatchCallback<File>() {
            @Override
            public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
            }

            @Override
            public void onSuccess(File file, HttpHeaders responseHeaders) throws IOException {
                callback.onSuccess(file);
            }
        });
    }

    /**
     * Only builds the create request, so it can either be executed directly or queued into a
     * batch.
     */
    private Drive.Files.Create createFolderApi(@NonNull String folderName, CSGoogleDriveSyncableStorage.DriveFile dirDriveFile) throws Exception {
        File metadata = new File()
                .setParents(getParents(dirDriveFile))
                .setMimeType(MIME_TYPE_FOLDER)
                .setName(folderName);
        return driveService.files().create(metadata);
    }

    private void storeDocumentModel(@NonNull DocumentModel documentModel) throws Exception {
        // Every model is serialized with the shared Gson configuration from CSFileSyncUtil, the
        // same one the getters use to parse.
        String filename = getDocumentModelFileName(documentModel.documentID);
        Gson gson = CSFileSyncUtil.getGsonSerialization();
        String content = gson.toJson(documentModel);
        storeString(filename, dataDir, content);
    }

    private void storeFolderModel(@NonNull DocumentModel folderModel) throws Exception {
        String filename = getFolderModelFileName(folderModel.documentID);
        Gson gson = CSFileSyncUtil.getGsonSerialization();
        String content = gson.toJson(folderModel);
        storeString(filename, dataDir, content);
    }

    private void storePageModel(@NonNull Page pageModel) throws Exception {
        String filename = getPageModelFileName(pageModel.pageID);
        Gson gson = CSFileSyncUtil.getGsonSerialization();
        String content = gson.toJson(pageModel);
        storeString(filename, dataDir, content);
    }

    private void storeString(@NonNull String filename, @NonNull CSGoogleDriveSyncableStorage.DriveFile dirDriveFile, @NonNull String content) throws Exception {
        // The create-or-update choice depends only on the cache. A listing of the folder, such as
        // getDocumentMetadataList, has to run earlier in the sync for existing files to be updated
        // in place.
        CSGoogleDriveSyncableStorage.DriveFile file = getFileFromMem(filename, dirDriveFile);
        if (file == null) {
            createFileString(filename, dirDriveFile, content);
        } else {
            updateFileString(file, content);
        }
    }

    @NonNull
    private void createFileString(@NonNull String filename, CSGoogleDriveSyncableStorage.DriveFile dirDriveFile, @NonNull String content) throws Exception {
        // Stores the JSON with the text/plain mime type. ByteArrayContent.fromString encodes the
        // string as UTF-8.
        File file = new File()
                .setParents(getParents(dirDriveFile))
                .setMimeType("text/plain")
                .setName(filename);
        ByteArrayContent byteArrayContent = ByteArrayContent.fromString("text/plain", content);

        PSGlobal.PSLog(LOGGING_TAG + "createFileString - " + filename);
        try {
            File resultFile = driveService.files().create(file, byteArrayContent).execute();
            if (resultFile == null) {
                throw new IOException("Google Drive create file failed.");
            }
            // Puts the new file into the folder's cache, so a second store of the same name in
            // this session updates it.
            rememberCreatedFile(dirDriveFile, resultFile);
        } catch (UserRecoverableAuthIOException | SecurityException e) {
            GoogleAuthManager.sharedInstance().revokeAccess();
            throw new RemoteSyncPermissionException(e);
        }
    }

    @NonNull
    private void updateFileString(@NonNull CSGoogleDriveSyncableStorage.DriveFile driveFile, @NonNull String content) throws Exception {
        // Keeps the file's id and name and replaces only its content.
        File file = new File()
                .setName(driveFile.name);
        ByteArrayContent byteArrayContent = ByteArrayContent.fromString("text/plain", content);

        PSGlobal.PSLog(LOGGING_TAG + "updateFileString - " + driveFile.name);
        try {
            File resultFile = driveService.files().update(driveFile.id, file, byteArrayContent).execute();
            if (resultFile == null) {
                throw new IOException("Google Drive update file failed.");
            }
        } catch (UserRecoverableAuthIOException | SecurityException e) {
            GoogleAuthManager.sharedInstance().revokeAccess();
            throw new RemoteSyncPermissionException(e);
        }
    }

    private void createFileJpg(@NonNull String fileName, CSGoogleDriveSyncableStorage.DriveFile dirDriveFile, @NonNull InputStream jpgInputStream) throws Exception {
        // Uploads straight from the stream without closing it; copyPageImage closes it.
        String mediaType = "image/jpeg";
        File file = new File()
                .setParents(getParents(dirDriveFile))
                .setMimeType(mediaType)
                .setName(fileName);
        InputStreamContent inputStreamContent = new InputStreamContent(
                mediaType,
                jpgInputStream
        );

        PSGlobal.PSLog(LOGGING_TAG + "createFileJpg - " + fileName);
        try {
            File resultFile = driveService.files().create(file, inputStreamContent).execute();
            if (resultFile == null) {
                throw new IOException("Google Drive create file failed.");
            }
            rememberCreatedFile(dirDriveFile, resultFile);
        } catch (UserRecoverableAuthIOException | SecurityException e) {
            GoogleAuthManager.sharedInstance().revokeAccess();
            throw new RemoteSyncPermissionException(e);
        }
    }

    @NonNull
    private List<String> getParents(CSGoogleDriveSyncableStorage.DriveFile driveFile) {
        Log.e("driveSync","getParents: driveFile ==> "+(driveFile == null ? "null" : driveFile.isFile()));
        if (driveFile == null || driveFile.isFile()) {
            Log.e("driveSync","getParents: driveFile null ");
            return Collections.singletonList("root");
        }
        Log.e("driveSync","getParents: driveFile not null ");
        return Collections.singletonList(driveFile.id);
    }

    /**
     * Adds a file just created to the listing cache of its folder, when that folder was listed, so
     * a later store of the same name updates it instead of creating a second one.
     */
    private void rememberCreatedFile(CSGoogleDriveSyncableStorage.DriveFile dirDriveFile, @NonNull File resultFile) {
        // Does nothing when the folder was never listed, because an unlisted folder has no cache
        // to extend.
        HashMap<String, CSGoogleDriveSyncableStorage.DriveFile> hashMap = folderListFiles.get(parentToFolderListFilesKey(dirDriveFile));
        if (hashMap != null) {
            hashMap.put(resultFile.getName(), new CSGoogleDriveSyncableStorage.DriveFile(resultFile));
        }
    }

    @NonNull
    private String parentToFolderListFilesKey(CSGoogleDriveSyncableStorage.DriveFile parent) {
        // Keys match the parent ids used in queries, with a null parent mapped to "root".
        return parent != null ? parent.id : "root";
    }

    private void batchStart() {
        // Replaces any earlier batch without executing it.
        batchRequest = driveService.batch();
    }

    private void batchExecute() throws Exception {
        try {
            // Clearing batchRequest after a successful execute or a generic failure means only a
            // new batchStart can queue more requests.
            batchRequest.execute();
            batchRequest = null;
        } catch (UserRecoverableAuthIOException | SecurityException e) {
            GoogleAuthManager.sharedInstance().revokeAccess();
            throw new RemoteSyncPermissionException(e);
        } catch (Throwable e) {
            batchRequest = null;
            throw e;
        }
    }

}
