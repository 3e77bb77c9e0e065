/*
 * Groups the event types of the image picker as nested classes, each an immutable holder for at
 * most one reference. Some carry an album or image entry, or a list of albums, through a final
 * field set once in the constructor. Others have no fields, so the event's type alone is the
 * signal.
 */
package com.elvotia.app.imagepicker.util;

import com.elvotia.app.imagepicker.model.AlbumEntryModel;
import com.elvotia.app.imagepicker.model.ImageEntryModel;

import java.util.ArrayList;

public final class Events {
    /**
     * The private constructor keeps this class a namespace that cannot be instantiated.
     */
    private Events(){}

    /**
     * Marker event with no payload; its type alone signals that a thumbnail update is wanted.
     */
    public static final class OnUpdateImagesThumbnailEvent {

    }

    public static final class OnChangingDisplayedImageEvent {
        public final ImageEntryModel currentImage;
        public OnChangingDisplayedImageEvent(ImageEntryModel currentImage){
            this.currentImage = currentImage;
        }
    }

    public static final class OnShowingToolbarEvent {

    }

    public static final class OnHidingToolbarEvent {

    }

    public static final class OnReloadAlbumsEvent {

    }

    /**
     * The list reference is stored as given, so later changes to that list remain visible through
     * the event.
     */
    public static final class OnAlbumsLoadedEvent {
        public final ArrayList<AlbumEntryModel> albumList;
        public OnAlbumsLoadedEvent(ArrayList<AlbumEntryModel> albumList){
            this.albumList = albumList;
        }
    }

    public static final class OnClickAlbumEvent {
        public final AlbumEntryModel albumEntry;
        public OnClickAlbumEvent(AlbumEntryModel albumEntry){
            this.albumEntry = albumEntry;
        }
    }

    public static final class OnPickImageEvent {
        public final ImageEntryModel imageEntry;
        public OnPickImageEvent(ImageEntryModel imageEntry){
            this.imageEntry = imageEntry;
        }
    }

    /**
     * Carries the same kind of payload as OnPickImageEvent; only the event type tells picking from
     * unpicking.
     */
    public static final class OnUnpickImageEvent {
        public final ImageEntryModel imageEntry;
        public OnUnpickImageEvent(ImageEntryModel imageEntry){
            this.imageEntry = imageEntry;
        }
    }
}
