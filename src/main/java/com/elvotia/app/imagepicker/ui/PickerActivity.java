/*
 * A single RecyclerView and its GridLayoutManager show two modes: the album grid and one album's
 * image grid. The mode is switched by swapping the adapter and the span count, and currentAlbum
 * records which mode is active. Albums arrive once from AlbumLoadingTask; the activity holds the
 * task's Subscription and cancels it in onDestroy. Taps in either grid call the onEvent overloads
 * directly. Those handlers keep each entry's isPicked flag matched with pickedImages, and
 * pickedImages is what doneClicked returns.
 */
package com.elvotia.app.imagepicker.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvotia.app.imagepicker.model.AlbumEntryModel;
import com.elvotia.app.imagepicker.model.ImageEntryModel;
import com.elvotia.app.imagepicker.util.AlbumLoadingTask;
import com.elvotia.app.imagepicker.util.Events;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.syrivo.document.scanner.R;

import java.io.File;
import java.util.ArrayList;

import rx.Subscription;

/**
 * Gallery picker. It lists the albums of the device's media store, opens an album as an image
 * grid, and lets the user pick images across albums. Done returns RESULT_OK with the picked
 * images, in the order they were picked, under "imageEntryList". Back inside an album returns to
 * the album list; back on the album list or Cancel returns RESULT_CANCELED.
 */
public class PickerActivity extends AppCompatActivity {
    /**
     * Callers read the picked images back from the result Intent under this key, as a parcelable
     * ArrayList.
     */
    public static final String EXTRA_IMAGE_ENTRY_LIST = "imageEntryList";

    /**
     * Span count used while the album grid is shown.
     */
    private static final int ALBUM_COLUMNS = 2;
    /**
     * Span count used while one album's images are shown.
     */
    private static final int IMAGE_COLUMNS = 3;

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private TextView txtTitle;
    private TextView txtMessage;
    private ProgressBar progressBar;
    private Button btnDone;

    /**
     * This list is replaced as a whole on each successful load, and AlbumAdapter reads it by
     * position.
     */
    private ArrayList<AlbumEntryModel> albumList = new ArrayList<>();
    /**
     * The album whose images are shown; null while the album list is shown.
     */
    private AlbumEntryModel currentAlbum;
    /**
     * Insertion order is the pick order that doneClicked returns. contains and remove match by
     * path, through ImageEntryModel.equals, so an entry from a later load matches an earlier pick
     * of the same file.
     */
    private final ArrayList<ImageEntryModel> pickedImages = new ArrayList<>();
    /**
     * Kept so that onDestroy can cancel a load that is still running.
     */
    private Subscription albumLoadingSubscription;
    /**
     * The 120dp thumbnail size in pixels, used to decode small bitmaps. With density 2.0 it is
     * 240, so images decode at about 240x240.
     */
    private int thumbnailSize;

    private final AlbumAdapter albumAdapter = new AlbumAdapter();
    private final ImageAdapter imageAdapter = new ImageAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);

        txtTitle = findViewById(R.id.picker_title);
        txtMessage = findViewById(R.id.picker_message);
        progressBar = findViewById(R.id.picker_progress);
        btnDone = findViewById(R.id.btn_picker_done);
        recyclerView = findViewById(R.id.picker_recycler_view);

        float density = getResources().getDisplayMetrics().density;
        // dp values are scaled by density. With density 3.0 the 4dp spacing becomes 12px, which
        // SpacesItemDecoration splits into 6px per side.
        thumbnailSize = (int) (120 * density);
        // The screen starts in album mode, so the first span count is the album one.
        layoutManager = new GridLayoutManager(this, ALBUM_COLUMNS);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacesItemDecoration((int) (4 * density)));

        findViewById(R.id.btn_picker_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneClicked();
            }
        });

        // Before anything is picked, the Done button shows a count of 0 and stays disabled.
        updateDoneButton();
        loadAlbums();
    }

    @Override
    protected void onDestroy() {
        if (albumLoadingSubscription != null) {
            // Unsubscribing stops the load's results from reaching this activity after it is
            // destroyed.
            albumLoadingSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Inside an album, back only returns to the album grid. The activity does not finish, and
        // the picks are kept.
        if (currentAlbum != null) {
            showAlbums();
            return;
        }
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    private void loadAlbums() {
        progressBar.setVisibility(View.VISIBLE);
        txtMessage.setVisibility(View.GONE);
        albumLoadingSubscription = new AlbumLoadingTask(new AlbumLoadingTask.AlbumLoadingTaskListener() {
            @Override
            public void onSucceed(ArrayList<AlbumEntryModel> list) {
                // A successful load goes through the same handler as any other albums-loaded
                // event.
                onEvent(new Events.OnAlbumsLoadedEvent(list));
            }

            @Override
            public void onFailed(Exception e) {
                // On failure the spinner is replaced by a message with the exception text.
                // albumList keeps its previous contents, which are empty on the first load.
                progressBar.setVisibility(View.GONE);
                txtMessage.setText(getString(R.string.screen_picker_load_failed, e.getMessage()));
                txtMessage.setVisibility(View.VISIBLE);
            }
        }).go();
    }

    private void doneClicked() {
        // This guard matches the disabled button: Done with nothing picked does nothing.
        if (pickedImages.isEmpty()) {
            return;
        }
        Intent data = new Intent();
        // A copy is put in the Intent, so later changes to pickedImages do not affect it. Each
        // parcelled entry carries isPicked as true.
        data.putParcelableArrayListExtra(EXTRA_IMAGE_ENTRY_LIST, new ArrayList<>(pickedImages));
        setResult(RESULT_OK, data);
        finish();
    }

    private void showAlbums() {
        // Setting currentAlbum to null makes ImageAdapter report zero items.
        currentAlbum = null;
        txtTitle.setText(R.string.screen_picker_albums);
        // The span count must change together with the adapter, or albums would lay out in three
        // columns.
        layoutManager.setSpanCount(ALBUM_COLUMNS);
        recyclerView.setAdapter(albumAdapter);
        // Notifying the adapter again refreshes each album's counts and covers, for example after
        // a reload.
        albumAdapter.notifyDataSetChanged();
        // An empty load shows the "no images" text instead of an empty grid.
        if (albumList.isEmpty()) {
            txtMessage.setText(R.string.screen_picker_no_images);
            txtMessage.setVisibility(View.VISIBLE);
        } else {
            txtMessage.setVisibility(View.GONE);
        }
    }

    private void showImages(AlbumEntryModel album) {
        // currentAlbum has to be set before the adapter is attached, because ImageAdapter reads
        // its items from it.
        currentAlbum = album;
        txtTitle.setText(album.name);
        txtMessage.setVisibility(View.GONE);
        layoutManager.setSpanCount(IMAGE_COLUMNS);
        recyclerView.setAdapter(imageAdapter);
        imageAdapter.notifyDataSetChanged();
    }

    private void updateDoneButton() {
        // The label carries the pick count, so three picks format the string with 3.
        btnDone.setText(getString(R.string.screen_picker_done, pickedImages.size()));
        btnDone.setEnabled(!pickedImages.isEmpty());
    }

    // Events between the lists and the screen. They are delivered by direct calls.

    public void onEvent(Events.OnAlbumsLoadedEvent event) {
        progressBar.setVisibility(View.GONE);
        // Whichever mode was showing, a load always ends on the album grid, because showAlbums
        // clears currentAlbum.
        albumList = event.albumList;
        // An image picked before a reload stays picked when the same file is listed again.
        for (AlbumEntryModel album : albumList) {
            for (ImageEntryModel image : album.imageList) {
                // The new entries are separate objects, so their flags are rebuilt from
                // pickedImages by path. Images that are not in pickedImages come out unpicked.
                image.isPicked = pickedImages.contains(image);
            }
        }
        showAlbums();
    }

    public void onEvent(Events.OnClickAlbumEvent event) {
        showImages(event.albumEntry);
    }

    public void onEvent(Events.OnPickImageEvent event) {
        // The contains check keeps one entry per path, even if the same image is picked twice.
        event.imageEntry.isPicked = true;
        if (!pickedImages.contains(event.imageEntry)) {
            pickedImages.add(event.imageEntry);
        }
        updateDoneButton();
    }

    public void onEvent(Events.OnUnpickImageEvent event) {
        event.imageEntry.isPicked = false;
        // remove(Object) drops the picked entry with the same path, even when it is a different
        // object from an earlier load.
        pickedImages.remove(event.imageEntry);
        updateDoneButton();
    }

    private void loadThumbnail(SimpleDraweeView view, ImageEntryModel image) {
        // An album without images has a null cover, and this branch clears any picture left in a
        // recycled view. The cast selects the Uri overload of setImageURI.
        if (image == null) {
            view.setImageURI((Uri) null);
            return;
        }
        // ResizeOptions makes Fresco decode the file at thumbnail size rather than full
        // resolution.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(new File(image.path)))
                .setResizeOptions(new ResizeOptions(thumbnailSize, thumbnailSize))
                .build();
        view.setController(Fresco.newDraweeControllerBuilder()
                .setOldController(view.getController())
                .setImageRequest(request)
                .build());
    }

    private class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {
        class AlbumViewHolder extends RecyclerView.ViewHolder {
            final SimpleDraweeView imageCover;
            final TextView txtName;
            final TextView txtCount;

            AlbumViewHolder(View v) {
                super(v);
                imageCover = v.findViewById(R.id.album_cover);
                txtName = v.findViewById(R.id.album_name);
                txtCount = v.findViewById(R.id.album_count);
            }
        }

        @NonNull
        @Override
        public AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picker_album, parent, false);
            return new AlbumViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull AlbumViewHolder holder, int position) {
            // The album is captured for this bind. A recycled holder gets a new listener with its
            // new album.
            final AlbumEntryModel album = albumList.get(position);
            holder.txtName.setText(album.name);
            // The count shown is the number of images grouped into the album.
            holder.txtCount.setText(String.valueOf(album.imageList.size()));
            loadThumbnail(holder.imageCover, album.getCoverImage());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEvent(new Events.OnClickAlbumEvent(album));
                }
            });
        }

        @Override
        public int getItemCount() {
            return albumList.size();
        }
    }

    private class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
        class ImageViewHolder extends RecyclerView.ViewHolder {
            final SimpleDraweeView imageThumbnail;
            final CheckBox checkBox;

            ImageViewHolder(View v) {
                super(v);
                imageThumbnail = v.findViewById(R.id.image_thumbnail);
                checkBox = v.findViewById(R.id.image_check);
            }
        }

        @NonNull
        @Override
        public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picker_image, parent, false);
            return new ImageViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull final ImageViewHolder holder, int position) {
            // currentAlbum is non-null here, because this adapter only reports items while an
            // album is open.
            final ImageEntryModel image = currentAlbum.imageList.get(position);
            holder.checkBox.setChecked(image.isPicked);
            loadThumbnail(holder.imageThumbnail, image);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap toggles the pick through the matching handler, and that handler flips
                    // image.isPicked.
                    if (image.isPicked) {
                        onEvent(new Events.OnUnpickImageEvent(image));
                    } else {
                        onEvent(new Events.OnPickImageEvent(image));
                    }
                    // The checkbox is set from the flag after the handler has changed it, so it
                    // shows the new state.
                    holder.checkBox.setChecked(image.isPicked);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Album mode reports zero items, so this adapter never binds without an album.
            return currentAlbum == null ? 0 : currentAlbum.imageList.size();
        }
    }
}
