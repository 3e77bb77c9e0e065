/*
 * Enables long-press drag reordering of RecyclerView items in all four directions, with swiping
 * turned off. ItemTouchHelper calls onSelectedChanged when a drag begins, onMove for each position
 * change and clearView when the interaction ends. Each call is forwarded to the adapter through
 * ItemTouchHelperAdapter; selection and clear are forwarded only for MyViewHolder holders.
 */
package com.elvotia.app.activity;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ItemMoveCallback extends ItemTouchHelper.Callback {

    /**
     * Held through the interface; the constructor requires the grid adapter, which therefore
     * implements it.
     */
    private final ItemTouchHelperAdapter adapter;

    public ItemMoveCallback(DocumentActivity.DraggableGridExampleAdapter adapter) {
        this.adapter = adapter;
    }


    public interface ItemTouchHelperAdapter {
         void onRowMoved(int fromPosition, int toPosition);
         void onRowSelected(DocumentActivity.DraggableGridExampleAdapter.MyViewHolder myViewHolder);
         void onRowClear(DocumentActivity.DraggableGridExampleAdapter.MyViewHolder myViewHolder);

    }



    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
        final int swipFlags = 0;
        return makeMovementFlags(dragFlags, swipFlags);
    }

    /**
     * Accepts every move and reports the source and target adapter positions; the adapter must
     * reorder its data to match.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        adapter.onRowMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }


    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only non-idle states report a selection; the end of a drag is handled in clearView.
        if(actionState != ItemTouchHelper.ACTION_STATE_IDLE){
            if (viewHolder instanceof DocumentActivity.DraggableGridExampleAdapter.MyViewHolder){

                DocumentActivity.DraggableGridExampleAdapter.MyViewHolder myViewHolder =(DocumentActivity.DraggableGridExampleAdapter.MyViewHolder) viewHolder;
                adapter.onRowSelected(myViewHolder);
            }
       }

       super.onSelectedChanged(viewHolder, actionState);
   }

    /**
     * Calls super first so the holder's view is reset before the adapter restores its appearance.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof DocumentActivity.DraggableGridExampleAdapter.MyViewHolder){

            DocumentActivity.DraggableGridExampleAdapter.MyViewHolder myViewHolder =(DocumentActivity.DraggableGridExampleAdapter.MyViewHolder) viewHolder;
            adapter.onRowClear((myViewHolder));
        }
    }
}
