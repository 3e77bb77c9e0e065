/*
 * Adds item click and long-click handling to a RecyclerView by giving each child, as it attaches,
 * one shared click listener that maps the view back to its adapter position. The helper is stored
 * in the RecyclerView's tag under item_click_support, so addTo returns the existing helper instead
 * of stacking a second one, and removeFrom unregisters it and clears the tag. A child gets a
 * listener only if that listener was set when the child attached, so children attached earlier
 * keep their old state until they reattach.
 */
package com.elvotia.app.helper;

import android.os.SystemClock;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elvotia.app.R;

public class RecycleItemClick {

    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    private final RecyclerView mRecyclerView;

    private RecycleItemClick(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        // Storing itself in the tag is what lets addTo and removeFrom find this instance later.
        mRecyclerView.setTag(R.id.item_click_support, this);
        mRecyclerView.addOnChildAttachStateChangeListener(mAttachListener);
    }

    public static RecycleItemClick addTo(RecyclerView view) {
        // A null tag means no helper is attached yet, so a new one is created and registered.
        RecycleItemClick listItemClick = (RecycleItemClick) view.getTag(R.id.item_click_support);
        if (listItemClick == null) {
            listItemClick = new RecycleItemClick(view);
        }
        return listItemClick;
    }

    public static RecycleItemClick removeFrom(RecyclerView view) {
        RecycleItemClick listItemClick = (RecycleItemClick) view.getTag(R.id.item_click_support);
        if (listItemClick != null) {
            listItemClick.detach(view);
        }
        return listItemClick;
    }

    public RecycleItemClick setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        return this;
    }

    public RecycleItemClick setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
        return this;
    }

    private RecyclerView.OnChildAttachStateChangeListener mAttachListener
            = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(@NonNull View view) {
            if (mOnItemClickListener != null) {
                view.setOnClickListener(mOnClickListener);
            }
            if (mOnItemLongClickListener != null) {
                view.setOnLongClickListener(mOnLongClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(@NonNull View view) {

        }
    };

    /**
     * One instance serves every child, so the debounce spans all items. With clicks at 5000 and
     * 5600 ms, the second is ignored as 600 is under 1000; a click at 6100 passes.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        // Starts at 0, so the first click passes once elapsedRealtime is past 1000 ms.
        private long mLastClickTime = 0;

        @Override
        public void onClick(View v) {

            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            if (mOnItemClickListener != null) {
                //noinspection ConstantConditions
                RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(v);
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter has
                // pending updates; it is passed on unchanged.
                mOnItemClickListener.onItemClicked(mRecyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (mOnItemLongClickListener == null) {
                return false;
            }
            //noinspection ConstantConditions
            RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(v);
            // The returned value tells the framework whether the long click was consumed.
            return mOnItemLongClickListener.onItemLongClicked(mRecyclerView, holder.getAdapterPosition(), v);
        }
    };

    private void detach(RecyclerView view) {
        // Already attached children keep the click listeners they were given.
        view.removeOnChildAttachStateChangeListener(mAttachListener);
        view.setTag(R.id.item_click_support, null);
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View view);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View view);
    }
}
