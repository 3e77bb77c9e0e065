/*
 * Owns the app's storage folder: fixed paths for original images, a share folder, backup and temp
 * files, the SQLite database opened through DBService, and a JSON version file. defaultStorage
 * builds one shared instance with double-checked locking and then calls connect, which creates the
 * folders, opens the database and reads the version. needUpdate and updateStorageToCurrentVersion
 * depend on that read, because the version stays null until connect runs. The only migration, from
 * version 0 to 1, rewrites document and page ids and restores a copy of the database file if it
 * fails.
 */
package com.elvotia.app.backend;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.elvotia.app.MainApplication;
import com.elvotia.app.PSSettings;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.io.FileUtils;

public class PSStorage {

    private File appStorageDir = null;
    private static volatile PSStorage defaultPSStorage;
    /**
     * Database file inside appStorageDir; the migration backup is the same name plus ".bak".
     */
    private static String DATABASE_NAME = "app.db";
    private File originalImageDir = null;
    private File shareDir = null;
    private File nomedia = null;
    private File backup_crop_file = null;
    private File backup_result_file = null;
    private File temp_pdf_file = null;
    private File temp_jpg_file = null;
    private File temp_txt_file = null;
    private File temp_compress_jpeg_file = null;
    private File temp_sync_jpg_file = null;
    private File storage_version = null;
    /**
     * Storage layout version compared with the .version file; separate from DATABASE_VERSION, the
     * schema version handed to DBService.
     */
    public  int CURRENT_VERSION = 1;

    private static final int DATABASE_VERSION = 4;


    private DBService _dbService;
    /**
     * Only computes File paths; nothing on disk is created until connect.
     */
    public PSStorage(File path) {
        appStorageDir = path;
        originalImageDir = new File(path, ".original");
        shareDir =  new File(path, "share");
        nomedia =  new File(path, ".nomedia");
        backup_crop_file =  new File(path, ".backup_crop.jpg");
        backup_result_file =  new File(path, ".backup_result.jpg");
        temp_compress_jpeg_file =  new File(path, ".compress_jpeg.jpg");
        temp_pdf_file =  new File(path, ".temp.pdf");
        temp_jpg_file =  new File(path, ".temp.jpg");
        temp_txt_file =  new File(path, ".temp.txt");
        storage_version =  new File(path, ".version");
        temp_sync_jpg_file = new File(path, ".temp_sync.jpg");
    }


    /**
     * The field is volatile, so a thread that sees it non-null outside the lock also sees a fully
     * built and connected instance.
     */
    static public PSStorage defaultStorage()
    {
        if (defaultPSStorage == null)
        {
            synchronized (PSStorage.class)
            {
                if (defaultPSStorage == null)
                {
                    File dir = new File(PSSettings.sharedInstance().defaultStoragePath);
                    // If the configured path can't be written, the default app path is used
                    // instead and the settings are saved.
                    if (!dir.canWrite()) {
                        dir = new File(FileUtil.defaultAppStoragePath());
                        PSSettings.sharedInstance().save();
                    }
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    defaultPSStorage = new PSStorage(dir);
                    defaultPSStorage.connect();
                }
            }
        }
        return defaultPSStorage;
    }

    /**
     * With no .version file the number is 0, so against CURRENT_VERSION 1 this returns true on
     * first run.
     */
    public boolean needUpdate() {
        return version.versionNumber < CURRENT_VERSION;
    }

    public void updateStorageToCurrentVersion() throws PSException {
        if (version.versionNumber < CURRENT_VERSION) {
            // Only version 0 has a step; any other stored number below the current version passes
            // through unchanged.
            switch (version.versionNumber) {
                case 0:
                    Log.e("UPGRADED", "updateStorageToCurrentVersion: " + version.versionNumber);
                    updateFrom0_1();
                    break;
            }
        }
    }
    private void updateFrom0_1() throws PSException {
        File dbFile = new File(appStorageDir,DATABASE_NAME);
        File backUpFile = new File(appStorageDir,DATABASE_NAME +".bak");
        try {
            // The copy is made before any id is rewritten, so the catch block can put the database
            // back as it was.
            FileUtils.copyFile(dbFile,backUpFile);
            // --- Add update storage from v0 to v1 here
            dbService().updatePSDocumentIds(dbService().selectAllDocumentIdsForImprovePrimaryKey());
            dbService().updatePSPageIds(dbService().selectAllPageIdsToImprovePrimaryKey());
            // -------------------------------------

            version.versionNumber = 1;


            // The new version is written only after both id updates succeed, and only then is the
            // backup removed.
            writeStorageVersion();
            backUpFile.delete();
        }catch (Exception e) {
            try {
                // The helper is closed before the backup is copied back, so the open database is
                // not still using the file being overwritten.
                _dbService.getDbHelper().close();
                FileUtils.copyFile(backUpFile,dbFile);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Wraps the original cause so the caller sees why the migration failed even though the
            // file was restored.
            throw new PSException(e);
        }

    }
    public void connect() {
        if (!originalImageDir.exists()) {
            originalImageDir.mkdirs();
        }
        if (!shareDir.exists()) {
            shareDir.mkdirs();
        }
        // An empty .nomedia file makes the Android media scanner skip this folder, so stored
        // images don't appear in galleries.
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.e("storage", "connect: path --> " + appStorageDir.getAbsolutePath());
        Log.e("storage", "connect: name ==> " + DATABASE_NAME);
        _dbService = new DBService(MainApplication.Companion.getAppContext(),DATABASE_NAME, appStorageDir.getAbsolutePath(),DATABASE_VERSION);

        _dbService.checkAndPrepareIfDBUpgradeFailed(DATABASE_VERSION);

        readStorageVersion();
    }


    private PSStorageVersion version;
    /**
     * A missing or unreadable file, or one Gson parses to null (for example an empty one), gives a
     * fresh version with number 0, which later counts as needing migration.
     */
    private void readStorageVersion() {

        Gson gson = new Gson();
        InputStreamReader r = null;
        try {
            r = new InputStreamReader(new FileInputStream(storage_version));
            version = gson.fromJson(r,PSStorageVersion.class);
            if (version == null) {
                version = new PSStorageVersion();
            }
        } catch (Exception e) {
            e.printStackTrace();
            version = new PSStorageVersion();
        } finally  {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes JSON such as {"a":1}; errors are only printed, so callers carry on as if the write
     * succeeded.
     */
    private void writeStorageVersion() {

        FileOutputStream fos = null;
        try {


            // Nothing is written before readStorageVersion has set a version.
            if (version == null) {
                return;
            }
            Gson gson = new Gson();
            String content = gson.toJson(version);
            fos = new FileOutputStream(storage_version);
            fos.write(content.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    public DBService dbService() {
        return _dbService;
    }
    /**
     * True once connect has created the DBService.
     */
    public boolean isConnect() { return _dbService != null; }

    public File getAppStorageDir() {
        return appStorageDir;
    }
    public File getOriginalImageDir() {
        return originalImageDir;
    }
    public File getShareDir() {
        return shareDir;
    }
    public File getBackup_crop_file() {
        return backup_crop_file;
    }
    public File getBackup_result_file() {
        return backup_result_file;
    }
    public File getTemp_compress_jpeg_file() {
        return temp_compress_jpeg_file;
    }
    public File getTemp_sync_jpeg_file() {
        return temp_sync_jpg_file;
    }
    public File getTemp_pdf_file() {
        return temp_pdf_file;
    }
    public File getTemp_jpg_file() {
        return temp_jpg_file;
    }
    public File getTemp_txt_file() {
        return temp_txt_file;
    }

    public PSStorageVersion getStorageVersion() {
        return version;
    }

    /**
     * Gson maps this class to and from the .version file.
     */
    public static class PSStorageVersion {
        // stored in the .version file under the key "a"
        @SerializedName("a")
        public int versionNumber;
    }
}
