package com.elvotia.app.imagepicker.model;

import java.util.ArrayList;

/**
 * One album (a media store bucket, i.e. a folder holding images) with its images in the order the
 * picker shows them.
 */
public class AlbumEntryModel {
    public final String albumId;
    public final String name;
    public final ArrayList<ImageEntryModel> imageList = new ArrayList<>();

    public AlbumEntryModel(String albumId, String name) {
        this.albumId = albumId;
        this.name = name;
    }

    /**
     * The first image of the album, shown as its cover; null for an empty album.
     */
    public ImageEntryModel getCoverImage() {
        return imageList.isEmpty() ? null : imageList.get(0);
    }
}
