/*
 * Reports platform capabilities used to choose features: whether an activity can handle the
 * open-document-tree intent, and API-level checks for toasts. The handler lookup runs once, in the
 * static initializer, when the class is first used.
 */
package com.elvotia.app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.elvotia.app.MainApplication;

import java.util.List;

public class VersionUtil
{
    private static final boolean isSupportActionOpenDocumentTree;
    
    static {
        final Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        isSupportActionOpenDocumentTree = hasHandlerIntents(MainApplication.Companion.getAppContext(), intent);
    }
    
    private static boolean hasHandlerIntents(final Context context, final Intent intent) {
        final List<ResolveInfo> queryIntentActivities = context.getPackageManager().queryIntentActivities(intent, 65536);
        return queryIntentActivities != null && queryIntentActivities.size() > 0;
    }
    
    public static boolean isSupportActionCreateDocument() {
        return true;
    }
    
    public static boolean isSupportActionOpenDocumentTree() {
        return Build.VERSION.SDK_INT >= 21 && VersionUtil.isSupportActionOpenDocumentTree;
    }
    
    public static boolean isSupportToast() {
        // False only on API level 25.
        return Build.VERSION.SDK_INT != 25;
    }
}
