/*
 * Stores and reads app settings in one private Android preferences file through static helpers
 * keyed by string. Every method fetches the preferences again through getPrefs, so callers only
 * need a Context and nothing is cached here. Writes open an editor, put one value and call
 * commit(), which writes to disk before returning; its boolean result is dropped. Getters without
 * a default return false, 0 or "" for a missing key, so a missing key and a stored zero or empty
 * value look the same unless contain is checked first.
 */
package com.elvotia.app;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsUtil {

   /**
    * Name of the one preferences file that every method reads and writes; renaming it leaves
    * values stored under the old name unreachable.
    */
   private static String SHARED_PREFS_FILE_NAME = "remote_control_shared_prefs";
    /**
     * Key names that callers pass as key; lookups match the exact string.
     */
    public static final String IS_ADS_REMOVED = "is_ads_removed";
    public static final String SELECT_MODEL = "select_model";
    public static final String font_positions = "0";
    public static final String ITEM_POSITION = "0";
    public static final String COUNTS = "more_app_count";
    public static String key_dialog = "key_dialog";
    public static final String ITEM_POSITIONName = "appname";


    /**
     * clear all shared pref object
     * */
    public static void clearPrefs(Context context){
        // Removes every key in this file only; other preference files, such as the "MyPREFERENCES"
        // file PDFSizeAdapter uses, are left as they are.
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear().commit();
    }

    /**
     * check if there is a shared pref object
     * with the key
     * @return true if a shared pref object with the key is exist
     * */
    public static boolean contain(Context context, String key){
        SharedPreferences prefs = getPrefs(context);
        // Tells a missing key from one stored with a default-like value; for example, getInt
        // returns 0 in both cases.
        return prefs.contains(key);
    }

    /**
     * insert boolean shared pref
     * */
    public static void savePref(Context context, String key, boolean value){
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // commit() blocks until the value is written, so a read right after this call sees it.
        editor.putBoolean(key, value).commit();
    }

    /**
     * insert string shared pref
     * */
    public static void save(Context context, String key, String value){
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // A key keeps the type it was last saved with; reading it through a getter of another type
        // throws ClassCastException.
        editor.putString(key, value).commit();
    }

    /**
     * insert float shared pref
     * */
    public static void save(Context context, String key, float value){
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, value).commit();
    }

    /**
     * insert int shared pref
     * */
    public static void save(Context context, String key, int value){
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // A later save of another type under the same key replaces the earlier value and its type.
        editor.putInt(key, value).commit();
    }

    /**
     * insert long shared pref
     * */
    public static void save(Context context, String key, long value){
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key){
        SharedPreferences prefs = getPrefs(context);
        // A missing key reads as false.
        return prefs.getBoolean(key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean(key, defValue);
    }

    public static float getFloat(Context context, String key){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getFloat(key, 0);
    }

    public static float getFloat(Context context, String key, float defValue){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getFloat(key, defValue);
    }

    public static int getInt(Context context, String key){
        SharedPreferences prefs = getPrefs(context);
        // A missing key reads as 0, the same as a stored 0.
        return prefs.getInt(key, 0);
    }

    public static int getInt(Context context, String key, int defValue){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getInt(key, defValue);
    }

    public static long getLong(Context context, String key){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getLong(key, 0);
    }

    public static long getLong(Context context, String key, long defValue){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getLong(key, defValue);
    }

    public static String getString(Context context, String key){
        SharedPreferences prefs = getPrefs(context);
        // A missing key reads as an empty string rather than null.
        return prefs.getString(key, "");
    }

    public static String getString(Context context, String key, String defValue){
        SharedPreferences prefs = getPrefs(context);
        // defValue is returned as given when the key is missing, including null.
        return prefs.getString(key, defValue);
    }

    private static SharedPreferences getPrefs(Context context){
        // MODE_PRIVATE keeps the file to this app; any Context of the app resolves to the same
        // named file.
        return context.getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }
}
