/*
 * Small Android view helpers that apply a page's user rotation to its bitmap, and dim or hide
 * views and menu items while toggling their enabled or visible state. Each method acts directly on
 * the objects passed in and keeps no state of its own.
 */
package com.elvotia.app.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elvotia.app.model.DocumentProcessInfoModel;
import com.elvotia.app.model.Page;

import java.lang.reflect.Method;

public class UIUtil
{
    public static Bitmap createFinalImageWithPage(final Page page, final Bitmap bitmap) {
        final DocumentProcessInfoModel documentProcessInfo = page.getDocumentProcessInfo();
        if (documentProcessInfo == null) {
            return bitmap;
        }
        final float userRotateDegree = documentProcessInfo.userRotateDegree;
        // Only exact right-angle rotations are applied; 0, a negative value or any other angle
        // returns the input bitmap itself rather than a copy.
        if (userRotateDegree != 90.0f && userRotateDegree != 180.0f && userRotateDegree != 270.0f) {
            return bitmap;
        }
        final Matrix matrix = new Matrix();
        matrix.postRotate(userRotateDegree);
        // createBitmap sizes the output to the rotated bounds, so at 90 or 270 degrees a 300x200
        // bitmap comes back 200x300; filtering smooths the resampled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void setEnabled(final View view, final boolean enabled) {
        if (enabled) {
            view.setAlpha(1.0f);
        }
        else {
            view.setAlpha(0.5f);
        }
        view.setEnabled(enabled);
    }

    public static void setItemsVisibility(final Menu menu, final MenuItem menuItem, final boolean visible) {
        final int n = 0;
        for (int i = n; i < menu.size(); ++i) {
            final MenuItem item = menu.getItem(i);
            // Compared by reference, so only that exact item keeps its current visibility while
            // every other item is changed.
            if (item != menuItem) {
                item.setVisible(visible);
            }
        }
    }

    public static void setMenuItemEnabled(final MenuItem menuItem, final boolean enabled) {
        if (enabled) {
            menuItem.setEnabled(true);
            final Drawable icon = menuItem.getIcon();
            if (icon != null) {
                icon.setAlpha(255);
            }
        }
        else {
            menuItem.setEnabled(false);
            final Drawable icon2 = menuItem.getIcon();
            if (icon2 != null) {
                // 127 is about half of the fully opaque 255, matching the 0.5 view alpha used by
                // setEnabled.
                icon2.setAlpha(127);
            }
        }
    }

    public static void setMenuOptionalIconsVisible(final Menu menu, final boolean b) {
        if (menu != null) {
            // Reflection is tried only on a menu whose class is named MenuBuilder; if the method
            // is missing or the call fails, the exception is swallowed and nothing changes.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    final Method declaredMethod = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    declaredMethod.setAccessible(true);
                    declaredMethod.invoke(menu, b);
                }
                catch (Exception ex) {}
            }
        }
    }
}
