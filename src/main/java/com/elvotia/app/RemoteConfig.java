/*
 * Holds app-wide settings read from a Firebase Remote Config instance into public fields of one
 * shared object. load copies long, boolean and string parameters directly and parses JSON-valued
 * parameters into lists with Gson. Document name templates become TemplatePatternModel objects,
 * and each gets buildTemplate called. Fields keep their Java defaults until load runs, and each
 * load overwrites every field, so readers see the values from the latest call.
 */
package com.elvotia.app;

import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.elvotia.app.model.TemplatePatternModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reached only through sharedInstance, since the constructor is private.
 */
public class RemoteConfig {

    /**
     * Volatile so a thread that sees the reference non-null in sharedInstance also sees the fully
     * constructed object.
     */
    private static volatile RemoteConfig sharedInstance;

    /**
     * Remote parameter names; several end in "_v2" while the matching fields drop that suffix.
     */
    private static final String KEY_SYNC_DELAY_SECONDS = "sync_delay_seconds";
    private static final String KEY_SYNC_RETRY_COUNT = "sync_retry_count";
    private static final String KEY_SYNC_RX_DELAY_SECONDS = "sync_rx_retry_delay_seconds";
    private static final String KEY_SYNC_RX_RETRY_COUNT = "sync_rx_retry_count";
    private static final String KEY_SYNC_RX_RETRY_EXCEPTIONS = "sync_rx_retry_exceptions";
    private static final String KEY_APP_EMAILS = "apps_email";
    private static final String KEY_DOCUMENT_NAME_TEMPLATE = "document_name_template";
    private static final String KEY_BANNER_UNIT_ID_MAIN_SCREEN = "banner_unit_id_main_screen_v2";
    private static final String KEY_BANNER_UNIT_ID_DOCUMENT_SCREEN = "banner_unit_id_document_screen_v2";
    private static final String KEY_ADS_RETRY_FETCH_INTERVAL_SECONDS = "ads_retry_fetch_interval_seconds";
    private static final String KEY_ADS_IMPRESSION_CAPPING_SECONDS = "ads_impression_capping_seconds";
    private static final String KEY_ADS_DISPLAY_ON_SHARE_DONE = "ads_display_on_share_done";
    private static final String KEY_ADS_DISPLAY_ON_MAIN_SCREEN = "ads_display_on_main_screen";
    private static final String KEY_ADS_DISPLAY_ON_FILTER_DONE = "ads_display_on_filter_done";
    private static final String KEY_ADS_DISPLAY_ON_CLOUD_SYNC_SUCCESS = "ads_display_on_cloud_sync_success";
    private static final String KEY_MUTE_ADS_MANUALLY = "mute_ads_manually";
    private static final String KEY_APPS_SHARE_INVALID_FILENAME = "apps_share_invalid_filename";
    private static final String KEY_APP_SHARE_NEED_SUBJECT = "apps_share_need_subject";
    private static final String KEY_PRIVACY_URL = "privacy_url";
    private static final String KEY_INTERSTITIAL_UNIT_ID_1 = "interstitial_unit_id_1_v2";
    private static final String KEY_INTERSTITIAL_UNIT_ID_2 = "interstitial_unit_id_2_v2";
    private static final String KEY_NATIVE_UNIT_ID_1 = "native_unit_id_1_v2";
    private static final String KEY_NATIVE_UNIT_ID_2 = "native_unit_id_2_v2";
    private static final String KEY_ADS_NATIVE_DISPLAY_ON_MAIN_SCREEN = "ads_native_display_on_main_screen";
    private static final String KEY_ADS_NATIVE_EXPIRE_SECONDS = "ads_native_expire_seconds";
    private static final String KEY_ADS_USE_ADAPTIVE_BANNER = "ads_use_adaptive_banner";

    /**
     * Zero, false or null until load has run; load assigns every one of them on each call.
     */
    public long sync_delay_seconds;
    public long sync_retry_count;
    public long sync_rx_retry_delay_seconds;
    public long sync_rx_retry_count;
    public long ads_retry_fetch_interval_seconds;
    public long ads_impression_capping_seconds;
    public boolean ads_display_on_share_done;
    public boolean ads_display_on_main_screen;
    public boolean ads_display_on_filter_done;
    public boolean ads_display_on_cloud_sync_success;
    public boolean mute_ads_manually;
    public boolean ads_native_display_on_main_screen;
    public boolean ads_use_adaptive_banner;
    public long ads_native_expire_seconds;
    public String banner_unit_id_main_screen;
    public String banner_unit_id_document_screen;
    public String privacy_url;
    public String interstitial_unit_id_1;
    public String interstitial_unit_id_2;
    public String native_unit_id_1;
    public String native_unit_id_2;

    public List<String> sync_rx_retry_exceptions;
    public List<String> apps_email;
    /**
     * Starts empty, but load replaces it with the parse result, which may be null.
     */
    public List<TemplatePatternModel> document_name_template = new ArrayList<>();
    public List<String> apps_share_need_subject;
    public List<String> apps_share_invalid_filename;


    private RemoteConfig() {
    }

    /**
     * Reads the parameter as a string and parses it as a JSON array of strings. A blank value can
     * yield null, and malformed JSON throws from Gson, which load does not catch, so fields
     * assigned after that call would keep their earlier values.
     */
    private List<String> getListString(FirebaseRemoteConfig config, String key) {
        String json = config.getString(key);
        Gson gson = new GsonBuilder().create();
        Type listType = new TypeToken<List<String>>() {
        }.getType();

        return gson.fromJson(json, listType);
    }

    /**
     * Same parsing as getListString, but each array element is mapped onto TemplatePatternModel
     * fields by name; templates come back unbuilt.
     */
    private List<TemplatePatternModel> getPSTemplatePatternList(FirebaseRemoteConfig config, String key) {
        String json = config.getString(key);

        Gson gson = new GsonBuilder().create();
        Type listType = new TypeToken<List<TemplatePatternModel>>() {
        }.getType();

        List<TemplatePatternModel> result = gson.fromJson(json, listType);
        return result;
    }

    /**
     * Double-checked locking: the unsynchronized first check skips the lock once the instance
     * exists, and the second check inside the lock stops two racing threads from each creating
     * one.
     */
    public static RemoteConfig sharedInstance() {
        if (RemoteConfig.sharedInstance == null) {
            synchronized (RemoteConfig.class) {
                if (RemoteConfig.sharedInstance == null) {
                    RemoteConfig.sharedInstance = new RemoteConfig();
                }
            }
        }
        return RemoteConfig.sharedInstance;
    }

    public void load(FirebaseRemoteConfig remoteConfig) {
        Log.e("REMOTECONFIG", "load: " + remoteConfig.getLong(KEY_ADS_RETRY_FETCH_INTERVAL_SECONDS));
        this.ads_retry_fetch_interval_seconds = remoteConfig.getLong(KEY_ADS_RETRY_FETCH_INTERVAL_SECONDS);
        this.ads_impression_capping_seconds = remoteConfig.getLong(KEY_ADS_IMPRESSION_CAPPING_SECONDS);
        this.ads_display_on_share_done = remoteConfig.getBoolean(KEY_ADS_DISPLAY_ON_SHARE_DONE);
        this.ads_display_on_main_screen = remoteConfig.getBoolean(KEY_ADS_DISPLAY_ON_MAIN_SCREEN);
        this.ads_display_on_filter_done = remoteConfig.getBoolean(KEY_ADS_DISPLAY_ON_FILTER_DONE);
        this.ads_display_on_cloud_sync_success = remoteConfig.getBoolean(KEY_ADS_DISPLAY_ON_CLOUD_SYNC_SUCCESS);
        this.ads_native_display_on_main_screen = remoteConfig.getBoolean(KEY_ADS_NATIVE_DISPLAY_ON_MAIN_SCREEN);
        this.ads_native_expire_seconds = remoteConfig.getLong(KEY_ADS_NATIVE_EXPIRE_SECONDS);
        this.ads_use_adaptive_banner = remoteConfig.getBoolean(KEY_ADS_USE_ADAPTIVE_BANNER);
        this.sync_delay_seconds = remoteConfig.getLong(KEY_SYNC_DELAY_SECONDS);
        this.sync_retry_count = remoteConfig.getLong(KEY_SYNC_RETRY_COUNT);
        this.sync_rx_retry_delay_seconds = remoteConfig.getLong(KEY_SYNC_RX_DELAY_SECONDS);
        this.sync_rx_retry_count = remoteConfig.getLong(KEY_SYNC_RX_RETRY_COUNT);
        // Each of these lists is parsed fresh on every load, replacing the previous list object.
        this.sync_rx_retry_exceptions = getListString(remoteConfig, RemoteConfig.KEY_SYNC_RX_RETRY_EXCEPTIONS);
        this.apps_email = getListString(remoteConfig, RemoteConfig.KEY_APP_EMAILS);
        this.apps_share_invalid_filename = getListString(remoteConfig, RemoteConfig.KEY_APPS_SHARE_INVALID_FILENAME);
        this.apps_share_need_subject = getListString(remoteConfig, RemoteConfig.KEY_APP_SHARE_NEED_SUBJECT);
        this.banner_unit_id_main_screen = remoteConfig.getString(KEY_BANNER_UNIT_ID_MAIN_SCREEN);
        this.banner_unit_id_document_screen = remoteConfig.getString(KEY_BANNER_UNIT_ID_DOCUMENT_SCREEN);
        this.interstitial_unit_id_1 = remoteConfig.getString(KEY_INTERSTITIAL_UNIT_ID_1);
        this.interstitial_unit_id_2 = remoteConfig.getString(KEY_INTERSTITIAL_UNIT_ID_2);
        this.native_unit_id_1 = remoteConfig.getString(KEY_NATIVE_UNIT_ID_1);
        this.native_unit_id_2 = remoteConfig.getString(KEY_NATIVE_UNIT_ID_2);
        this.mute_ads_manually = remoteConfig.getBoolean(KEY_MUTE_ADS_MANUALLY);

        // This parse is used only for the log line; the list kept below comes from a second,
        // separate parse.
        Log.e("document_name_template", "load: " + getPSTemplatePatternList(remoteConfig, KEY_DOCUMENT_NAME_TEMPLATE));
        List<TemplatePatternModel> tempList = getPSTemplatePatternList(remoteConfig, RemoteConfig.KEY_DOCUMENT_NAME_TEMPLATE);
        // Assigned before buildTemplate runs, so the field holds the list even if building fails
        // partway; templates after the failing one are then left unbuilt.
        this.document_name_template = tempList;
        try {
            if (tempList != null) {
                for (TemplatePatternModel templatePattern : tempList) {
                    templatePattern.buildTemplate();
                }
            } else {
                Log.e("pdfscan", "load: document name template is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("pdfscan", "load: exception ==> " + e.getMessage());
        }

        // Read after the try block, so a template build failure does not stop the privacy URL from
        // being loaded.
        this.privacy_url = remoteConfig.getString(KEY_PRIVACY_URL);
    }
}
