package com.elvotia.app.imagepicker.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts half the given space on every side of each item, so neighbouring grid items end up the
 * full space apart.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final int halfSpace;

    public SpacesItemDecoration(int px) {
        this.halfSpace = px / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpace, halfSpace, halfSpace, halfSpace);
    }
}
