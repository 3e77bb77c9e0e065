/*
 * Plain holder for the signed-in sync account, saved as JSON by CSSyncPreference.
 */
package com.elvotia.app.sync;

public class CSSyncAccount {
    public String accountId;
    public String accountDisplayName;
    public String accountPhotoUrl;
    public SyncCloudType syncCloudType;

    public enum SyncCloudType {
        GoogleDrive,
        Dropbox,
        LocalFile
    }
}
