/*
 * Singleton holding the last sync account, stored as JSON under one key in the "sync_pref"
 * SharedPreferences. The constructor resets the field, loads the stored value, and then saves it
 * straight back. Callers change lastSyncAccount and then call save to write it.
 */
package com.elvotia.app.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvotia.app.MainApplication;

public class CSSyncPreference {
    private static volatile CSSyncPreference sharedInstance;
    public CSSyncAccount lastSyncAccount;
    private final String KEY_LAST_SYNC_ACCOUNT = "KEY_LAST_SYNC_ACCOUNT";
    private final String syncPreference = "sync_pref";


    private CSSyncPreference() {
        resetToDefault();
        load();
        // Writes the loaded value straight back, so the stored JSON is re-encoded with the current
        // Gson setup.
        save();
    }

    private void load() {
        //load from app setting pref
        SharedPreferences sp = MainApplication.Companion.getAppContext().getSharedPreferences(syncPreference, Context.MODE_PRIVATE);

        //CSSyncAccount
        String lastSyncAccountJSONString = sp.getString(KEY_LAST_SYNC_ACCOUNT, null);
        if(lastSyncAccountJSONString != null) {
            // Uses the same Gson as saving, so the Date adapter handles both directions.
            lastSyncAccount = CSFileSyncUtil.getGsonSerialization().fromJson(lastSyncAccountJSONString, CSSyncAccount.class);
        } else {
            lastSyncAccount = null;
        }
    }

    private void resetToDefault() {
        //CSSyncAccount
        lastSyncAccount = null;
    }

    public static CSSyncPreference sharedInstance() {
        if(sharedInstance == null) {
            synchronized (CSSyncPreference.class) {
                if(sharedInstance == null) {
                    // load and save run inside this lock on first access, so SharedPreferences is
                    // read and written synchronously there.
                    sharedInstance = new CSSyncPreference();
                }
            }
        }
        return sharedInstance;
    }

    public void save() {
        SharedPreferences.Editor spEditor = MainApplication.Companion.getAppContext().getSharedPreferences(syncPreference, Context.MODE_PRIVATE).edit();

        //CSSyncAccount
        if(lastSyncAccount!=null) {
            spEditor.putString(KEY_LAST_SYNC_ACCOUNT, CSFileSyncUtil.getGsonSerialization().toJson(lastSyncAccount));
        } else {
            // Putting a null string removes the key, so the next load yields a null account.
            spEditor.putString(KEY_LAST_SYNC_ACCOUNT, null);
        }

        spEditor.commit();
    }
}
