/*
 * The media store is queried once, and each row is folded into an album keyed by bucket id, so
 * there is one pass over the cursor. The class is never instantiated; its only entry point is the
 * static getAlbums.
 */
package com.elvotia.app.imagepicker.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.imagepicker.model.AlbumEntryModel;
import com.elvotia.app.imagepicker.model.ImageEntryModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Util {

    private Util() {
    }

    /**
     * Reads every image of the device's media store and groups it by bucket (the folder holding
     * it). Images are ordered by the picker sort setting, and albums follow the order of their
     * first image. Returns an empty list when the media store gives no cursor.
     */
    public static ArrayList<AlbumEntryModel> getAlbums(Context context) {
        // Rows are read by column index in this same order: 0 id, 1 path, 2 bucket id, 3 bucket
        // name, 4 date modified. Reordering this array breaks the getString and getLong calls
        // below.
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_MODIFIED
        };
        // Only the filename-ascending setting sorts by name. Every other value sorts by newest
        // modification first.
        String sortOrder = PSSettings.sharedInstance().defaultImagePickerSortBy == PSGlobal.PSImagePickerSortBy.kPSImagePickerSortByFilenameASC
                ? MediaStore.Images.Media.DISPLAY_NAME + " ASC"
                : MediaStore.Images.Media.DATE_MODIFIED + " DESC";

        // Insertion order is kept, so each album appears where the cursor first reached one of its
        // images.
        LinkedHashMap<String, AlbumEntryModel> albums = new LinkedHashMap<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(1);
                    // Rows without a file path are skipped, because the picker loads thumbnails
                    // from the path.
                    if (path == null) {
                        continue;
                    }
                    String bucketId = cursor.getString(2);
                    String bucketName = cursor.getString(3);
                    if (bucketId == null) {
                        // Images with no bucket id are gathered together into a single album.
                        bucketId = "";
                    }
                    AlbumEntryModel album = albums.get(bucketId);
                    if (album == null) {
                        // The album name comes from the first row of its bucket.
                        album = new AlbumEntryModel(bucketId, bucketName == null ? "" : bucketName);
                        albums.put(bucketId, album);
                    }
                    album.imageList.add(new ImageEntryModel(cursor.getLong(0), path, cursor.getLong(4)));
                }
            } finally {
                // The cursor is closed even if reading a row throws.
                cursor.close();
            }
        }
        return new ArrayList<>(albums.values());
    }
}
