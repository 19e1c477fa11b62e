/*
 * The RecyclerView must already hold a GestureAdapter when build() runs, since the constructor
 * casts getAdapter(). Drag flags are given only when long-press or manual drag is on and the row's
 * canDrag() agrees. Build also writes the helper and the manual-drag flag into the adapter, so
 * only rows bound afterwards get drag handles.
 */
package com.thesurix.gesturerecycler;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

// Stand-in for gesture-recycler: wires an ItemTouchHelper to a RecyclerView whose adapter is a
// GestureAdapter, so a swipe removes the row and a drag (long press or drag handle) reorders rows.
public class GestureManager {

    public static class Builder {
        private final RecyclerView mRecyclerView;
        private boolean mSwipeEnabled;
        private boolean mLongPressDragEnabled;
        private boolean mManualDragEnabled;
        private int mSwipeFlags;
        private int mDragFlags;

        public Builder(RecyclerView recyclerView) {
            mRecyclerView = recyclerView;
        }

        public Builder setSwipeEnabled(boolean enabled) {
            mSwipeEnabled = enabled;
            return this;
        }

        public Builder setLongPressDragEnabled(boolean enabled) {
            mLongPressDragEnabled = enabled;
            return this;
        }

        public Builder setManualDragEnabled(boolean enabled) {
            mManualDragEnabled = enabled;
            return this;
        }

        public Builder setGestureFlags(int swipeFlags, int dragFlags) {
            mSwipeFlags = swipeFlags;
            mDragFlags = dragFlags;
            return this;
        }

        public GestureManager build() {
            return new GestureManager(this);
        }
    }

    private GestureManager(final Builder b) {
        final GestureAdapter<?, ?> adapter = (GestureAdapter<?, ?>) b.mRecyclerView.getAdapter();
        final boolean dragEnabled = b.mLongPressDragEnabled || b.mManualDragEnabled;

        ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                GestureViewHolder holder = (GestureViewHolder) viewHolder;
                return makeMovementFlags(dragEnabled && holder.canDrag() ? b.mDragFlags : 0,
                        b.mSwipeEnabled && holder.canSwipe() ? b.mSwipeFlags : 0);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return b.mLongPressDragEnabled;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                adapter.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                adapter.onItemSwiped(viewHolder.getAdapterPosition());
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (viewHolder != null) ((GestureViewHolder) viewHolder).onItemSelect();
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                adapter.onItemDropped();
                ((GestureViewHolder) viewHolder).onItemClear();
            }
        });
        helper.attachToRecyclerView(b.mRecyclerView);
        adapter.mTouchHelper = helper;
        adapter.mManualDragEnabled = b.mManualDragEnabled;
    }
}
