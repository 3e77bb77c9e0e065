/*
 * Stores scanned pages and documents on disk and in the database reached through PSStorage's
 * DBService. Each page gets its own folder under the document folder, named by the current
 * millisecond time plus a six-digit random suffix, holding a 480-limited JPEG thumbnail, and is
 * appended one past the document's highest page index. A page can be created in one call, or in
 * two steps: prepareToPersistPage makes the folder and an unsaved Page, then
 * confirmedToPersistPage writes the thumbnail and inserts the row, or canceledToPersistPage
 * deletes the folder. Later calls write the final result image, copy, delete, trash and untrash
 * pages, with failures wrapped in PSException.
 */
package com.elvotia.app;

import android.graphics.Bitmap;
import android.net.Uri;

import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.DocumentModel;
import com.elvotia.app.model.Page;
import com.elvotia.app.util.CSImageUtil;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;

/**
 * Process-wide singleton reached through sharedInstance; it keeps no per-call state, so each
 * method works only from its arguments, the settings and the database.
 */
public class PersistenceService {


    public static final String kPerSistenceServiceCreateStoragePathError = "Persistence error 100";
    public static final String kPerSistenceServiceWriteOriginalImageError = "Persistence error 101";
    public static final String kPerSistenceServiceWriteOriginalImageThumbnailError = "Persistence error 102";
    public static final String kPerSistenceServiceAddPageToDBError = "Persistence error 103";
    public static final String kPerSistenceServiceAddDocumentToDBError = "Persistence error 110";

    private static PersistenceService instance = null;

    /**
     * Synchronized so that concurrent first calls still create exactly one instance.
     */
    public static synchronized PersistenceService sharedInstance() {
        if (instance == null) {
            instance = new PersistenceService();
        }
        return instance;
    }

    /**
     * nextInt(900000) yields 0..899999, so the result is always in 100000..999999 and always six
     * digits; appended to the millisecond time it keeps two folders created in the same
     * millisecond apart unless both draws match.
     */
    private int getSuffixRandomStorage() {
        Random rnd = new Random();
        return 100000 + rnd.nextInt(900000);
    }

    /**
     * Walks up the directoryId chain from folderID, appending each non-zero parent nearest-first;
     * the starting id itself is not added, and the walk stops at a directoryId of 0 or when no row
     * is found. Example: document 7 in folder 5 in folder 2 at the top level gives [5, 2].
     */
    private void getParentFolderIdList(int folderID, List<Integer> folderIds) {
        DocumentModel documentModel = PSStorage.defaultStorage().dbService().selectPSDocument(folderID);
        if (documentModel != null) {
            int parentFolderID = documentModel.directoryId;
            if (parentFolderID != 0) {
                folderIds.add(parentFolderID);
                getParentFolderIdList(parentFolderID, folderIds);
            }
        }
    }

    //Creates the page storage folder with a thumbnail of the original image and inserts the page
    public Page _newPersistPage(DocumentModel document, String originalFilePath) throws PSException {
        Date currentDate = new Date();

        String pageStoragePath = currentDate.getTime() + "_" + getSuffixRandomStorage();
        Page page = null;
        Bitmap originalBitmap = null;
        try {
            File pageStorageFolder = new File(FileUtil.pathForDocumentFolder(), pageStoragePath);
            pageStorageFolder.mkdir();

            // Read before the insert, so the new page lands one past the current last index; an
            // empty document's result plus one becomes the first index.
            int maxPageIndex = PSStorage.defaultStorage().dbService().selectMaxPageIndexInDocument(document);
            page = new Page();
            page.storagePath = pageStoragePath;
            page.dateCreate = currentDate;
            page.dateModify = currentDate;
            page.documentID = document.documentID;
            // Holds the path exactly as passed; the bitmap below is decoded from
            // absoluteOriginalImagePath, which the Page derives from this field.
            page.originalFileName = originalFilePath;
            page.pageIndex = maxPageIndex + 1;

            // A null decode is reported as an unsupported file type; the outer catch then wraps
            // that PSException in another PSException.
            originalBitmap = CSImageUtil.decodeBitmapFile(page.absoluteOriginalImagePath().getAbsolutePath(), 480);
            if (originalBitmap == null) {
                throw new PSException("Unsupported file type");
            }

            FileOutputStream thumbnailOutputStream = null;
            try {
                //create thumbnail
                thumbnailOutputStream = new FileOutputStream(new File(pageStorageFolder, "thumbnail.jpg"));
                originalBitmap.compress(Bitmap.CompressFormat.JPEG, 70, thumbnailOutputStream);

                // The row is inserted only after the thumbnail has been written, so a page row
                // never appears without its thumbnail file having been attempted.
                PSStorage.defaultStorage().dbService().insertPSPage(page);

                try {
                    CSImageUtil.safeRecycledBitmap(originalBitmap);
                    thumbnailOutputStream.close();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception e) {
                // On any failure the bitmap is released and the stream closed before rethrowing;
                // the storage folder created above stays on disk.
                CSImageUtil.safeRecycledBitmap(originalBitmap);

                if (thumbnailOutputStream != null) {
                    thumbnailOutputStream.close();
                }

                throw new PSException(e);
            } finally {
                try {
                    CSImageUtil.safeRecycledBitmap(originalBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Every exception from the steps above, including the PSExceptions thrown inside,
            // leaves this method wrapped as a PSException.
            throw new PSException(e);
        }
        return page;
    }

    /**
     * Copies the page's whole folder tree to a fresh timestamped folder first, so a copy failure
     * throws before any row is written. The clone keeps originalFileName, so both pages then refer
     * to the same kept original, which deletePage's reference check relies on.
     */
    public Page copyPSPage(Page page, DocumentModel destDocument) throws PSException {
        Date currentDate = new Date();

        String pageStoragePath = "" + currentDate.getTime() + "_" + getSuffixRandomStorage();
        try {
            //get absolute storagePath
            File srcFolder = page.absoluteStoragePath();
            File destFolder = new File(FileUtil.pathForDocumentFolder(), pageStoragePath);
            FileUtils.copyDirectory(srcFolder, destFolder);
        } catch (IOException e) {
            throw new PSException(e);
        }

        DBService dbService = PSStorage.defaultStorage().dbService();
        Page copyPage = page.clone();
        copyPage.documentID = destDocument.documentID;
        copyPage.storagePath = pageStoragePath;
        copyPage.dateCreate = currentDate;
        copyPage.dateModify = currentDate;

        // The index comes from the destination document, so the copy is appended after its last
        // page, not at the source index.
        copyPage.pageIndex = dbService.selectMaxPageIndexInDocument(destDocument) + 1;
        dbService.insertPSPage(copyPage);
        return copyPage;
    }

    /**
     * First half of the two-step flow: creates the folder and fills a Page but inserts nothing and
     * writes no thumbnail. The caller must follow with confirmedToPersistPage or
     * canceledToPersistPage; the original file name is the folder name plus ".jpg", the same
     * naming copyResultImageAsOriginalImage uses.
     */
    public Page prepareToPersistPage(DocumentModel document) {
        Date currentDate = new Date();

        String pageStoragePath = currentDate.getTime() + "_" + getSuffixRandomStorage();

        File pageStorageFolder = new File(FileUtil.pathForDocumentFolder(), pageStoragePath);
        pageStorageFolder.mkdir();

        int maxPageIndex = PSStorage.defaultStorage().dbService().selectMaxPageIndexInDocument(document);
        Page page = new Page();
        page.storagePath = pageStoragePath;
        page.dateCreate = currentDate;
        page.dateModify = currentDate;
        page.documentID = document.documentID;
        page.originalFileName = pageStoragePath + ".jpg";
        page.pageIndex = maxPageIndex + 1;

        return page;
    }

    public void confirmedToPersistPage(Page page) throws PSException {
        // Decoded outside the try; a null bitmap surfaces as a NullPointerException from compress
        // inside the try and is wrapped in a PSException.
        Bitmap originalBitmap = CSImageUtil.decodeBitmapFile(page.absoluteOriginalImagePath().getAbsolutePath(), 480);

        FileOutputStream fos = null;
        try {
            //create thumbnail
            fos = new FileOutputStream(new File(new File(FileUtil.pathForDocumentFolder(), page.storagePath), "thumbnail.jpg"));
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);

            // Inserted only once the thumbnail has been written, matching the one-call path.
            PSStorage.defaultStorage().dbService().insertPSPage(page);

            try {
                CSImageUtil.safeRecycledBitmap(originalBitmap);
                fos.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception e) {
            throw new PSException(e);
        } finally {
            try {
                CSImageUtil.safeRecycledBitmap(originalBitmap);

                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //Clean Page Storage Path
    public void canceledToPersistPage(Page page) throws PSException {
        try {
            File pageStorageFolder = new File(FileUtil.pathForDocumentFolder(), page.storagePath);
            // Removes the folder and everything in it; no row needs deleting because
            // prepareToPersistPage never inserted one.
            FileUtils.deleteDirectory(pageStorageFolder);
        } catch (Exception e) {
            throw new PSException(e);
        }
    }

    public DocumentModel persistNewDocument(String docTitle, DocumentModel directory) throws PSException {
        return persistNewDocumentOrFolder(docTitle, directory, false);
    }

    public DocumentModel persistNewFolder(String folderName, DocumentModel directory) throws PSException {
        return persistNewDocumentOrFolder(folderName, directory, true);
    }

    /**
     * When directory is null, directoryId keeps its default and the item sits at the top level.
     */
    public DocumentModel persistNewDocumentOrFolder(String docTitle, DocumentModel directory, boolean isDirectory) throws PSException {
        Date currentDate = new Date();

        DocumentModel documentObj = new DocumentModel();

        documentObj.documentTitle = docTitle;
        documentObj.dateCreate = currentDate;
        documentObj.dateModify = currentDate;
        documentObj.isDirectory = isDirectory;
        if (directory != null) {
            documentObj.directoryId = directory.documentID;
        }
        PSStorage.defaultStorage().dbService().insertPSDocument(documentObj);
        // The parent's modify date is bumped even when directory is null, using that default
        // directoryId.
        PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(documentObj.directoryId, currentDate);
        return documentObj;
    }

    /**
     * Returns true whenever no exception escapes, even if the database update below reports
     * failure; in that case only the in-memory isProcessCompleted flag is rolled back.
     */
    public boolean persistFinalImage(Bitmap finalImage, Page page) throws PSException {
        // The user's quality setting applies to the result image; the thumbnail below always uses
        // 70.
        int settingQuality = PSSettings.sharedInstance().getImageQualityValue();

        FileOutputStream resultImageOutputStream = null;
        try {
            resultImageOutputStream = new FileOutputStream(page.absoluteResultImagePath());
            finalImage.compress(Bitmap.CompressFormat.JPEG, settingQuality, resultImageOutputStream);

            //delete Etag File
            File etagFile = page.absoluteEtagFilePath();
            if (etagFile.exists()) {
                etagFile.delete();
            }
            try {
                resultImageOutputStream.close();

            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // Read after the stream has been closed, so the recorded size covers the bytes
            // actually flushed to the file.
            page.resultFileSize = page.absoluteResultImagePath().length();
            page.resultImageWidth = finalImage.getWidth();
            page.resultImageHeight = finalImage.getHeight();

            page.jpgQuality = settingQuality;

            //Generate result Thumbnail Image
            Bitmap resultThumbnailImage = CSImageUtil.thumbnailImage(finalImage, 480);
            FileOutputStream thumbnailOutputStream = null;
            try {
                thumbnailOutputStream = new FileOutputStream(page.absoluteThumbnailImagePath());
                resultThumbnailImage.compress(Bitmap.CompressFormat.JPEG, 70, thumbnailOutputStream);

                try {
                    CSImageUtil.safeRecycledBitmap(resultThumbnailImage);
                    thumbnailOutputStream.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Evicts both cached entries by file URI so views reload the rewritten files
                // instead of showing the old ones.
                PSGlobal.removeCache(Uri.parse("file://" + page.absoluteThumbnailImagePath().getAbsolutePath()));
                PSGlobal.removeCache(Uri.parse("file://" + page.absoluteResultImagePath().getAbsolutePath()));

                // Set before the update so the row is saved as completed; reverted in memory if
                // the update returns false.
                page.isProcessCompleted = true;
                boolean isUpdatePSPage = PSStorage.defaultStorage().dbService().updatePSPage(page, true);
                if (!isUpdatePSPage) {
                    page.isProcessCompleted = false;
                }
                return true;

            } catch (Exception e) {
                throw new PSException(e);
            } finally {
                try {
                    CSImageUtil.safeRecycledBitmap(resultThumbnailImage);
                    thumbnailOutputStream.close();

                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Exception e) {
            throw new PSException(e);
        } finally {
            try {
                if (resultImageOutputStream != null) {
                    resultImageOutputStream.close();
                }

            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * The folder, row and kept-original deletions are each attempted regardless of earlier
     * failures; the result is true only when all three succeed.
     */
    public boolean deletePage(Page page) throws PSException {
        //delete page Storage path
        boolean isDeleteFolder = true;
        if (!FileUtil.deleteFolder(page.absoluteStoragePath())) {
            PSGlobal.PSLog("error delete Page storage path at: " + page.absoluteStoragePath());
            isDeleteFolder = false;
        }

        boolean isDeletePSPage = PSStorage.defaultStorage().dbService().deletePSPage(page);

        //delete the kept original image when no other page uses it
        boolean isDeleteOriginPrivate = true;
        // Checked after this page's row has been deleted, so it does not count itself. Example:
        // two copies share "a.jpg"; deleting the first finds one remaining row and keeps the file,
        // deleting the second finds none and removes it.
        if (page.isPrivateKeepOriginalImage() && PSStorage.defaultStorage().dbService().selectPagesByOriginalFilename(page.originalFileName).size() == 0) {
            File originalImageFile = new File(FileUtil.pathForOriginalImageFolder(), page.originalFileName);
            if (!originalImageFile.delete()) {
                isDeleteOriginPrivate = false;
            }
        }

        //Remove image cache
        PSGlobal.removeCache(Uri.parse("file://" + page.absoluteThumbnailImagePath().getAbsolutePath()));
        PSGlobal.removeCache(Uri.parse("file://" + page.absoluteResultImagePath().getAbsolutePath()));

        if (isDeleteFolder && isDeletePSPage && isDeleteOriginPrivate) {
            return true;
        }
        return false;
    }

    public void copyResultImageAsOriginalImage(Page page) throws PSException {
        // Does nothing unless processing is complete and the result file exists.
        if (page.isProcessCompleted && page.isResultImageExist()) {
            try {
                // Named after the page's storage folder, so each page gets its own file in the
                // original-image folder.
                String originalFileName = page.storagePath + ".jpg";

                FileUtils.copyFile(page.absoluteResultImagePath(), new File(FileUtil.pathForOriginalImageFolder(), originalFileName));

                page.originalFileName = originalFileName;
                // The row is repointed only after the copy succeeded, so originalFileName never
                // names a file that failed to copy.
                PSStorage.defaultStorage().dbService().updatePSPage(page, false);
            } catch (Exception e) {
                throw new PSException(e);
            }
        }
    }

    //move page to trash by pageID
    public boolean trashPage(Page page, Date timestamp) throws PSException {
        return PSStorage.defaultStorage().dbService().trashPSPage(page.pageID, timestamp);
    }

    /**
     * Folders trash their children depth-first before their own row; documents trash only their
     * normal-status pages, not the document row. Child results are ignored, so this returns true
     * unless an exception escapes.
     */
    public boolean recursiveTrashDocumentOrFolder(DocumentModel document, Date timestamp) throws PSException {
        DBService dbService = PSStorage.defaultStorage().dbService();
        if (document.isDirectory) {
            List<DocumentModel> listDocuments = dbService.selectAllDocumentInDirectory(document);
            for (DocumentModel childDocument : listDocuments) {
                recursiveTrashDocumentOrFolder(childDocument, timestamp);
            }
            dbService.trashFolder(document.documentID, timestamp);

        } else {
            List<Page> pageList = dbService.selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal);
            trashPageList(pageList, timestamp);
        }
        return true;
    }

    public boolean trashPageList(List<Page> selectedPages, Date timestamp) throws PSException {
        return PSStorage.defaultStorage().dbService().trashPSPageList(selectedPages, timestamp);
    }

    /**
     * Restores pages together with every ancestor folder of their documents. Example: pages in
     * documents 7 and 9, both inside folder 5 inside folder 2, give documents [7, 9] and folders
     * [5, 2], each listed once; the documents themselves are not in the folder list.
     */
    public boolean untrashPageList(List<Page> selectedPages) throws PSException {
        List<Integer> selectedDocumentIds = new ArrayList<>();
        for (Page page : selectedPages) {
            int documentId = page.documentID;
            if (!selectedDocumentIds.contains(documentId)) {
                selectedDocumentIds.add(documentId);
            }
        }
        List<Integer> recoverFolderIdList = new ArrayList<>();
        for (int documentId : selectedDocumentIds) {
            List<Integer> parentFolderIdList = new ArrayList<>();
            getParentFolderIdList(documentId, parentFolderIdList);

            for (int parentFolderId : parentFolderIdList) {
                if (!recoverFolderIdList.contains(parentFolderId)) {
                    recoverFolderIdList.add(parentFolderId);
                }
            }
        }
        return PSStorage.defaultStorage().dbService().untrashPageList(selectedPages, recoverFolderIdList);
    }
}
