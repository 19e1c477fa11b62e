package com.thesurix.gesturerecycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

// Stand-in for gesture-recycler: a row that says whether it may be dragged or swiped, which view
// is its drag handle, and reacts when a gesture picks it up (select) and lets it go (clear).
public abstract class GestureViewHolder extends RecyclerView.ViewHolder {
    public GestureViewHolder(View itemView) {
        super(itemView);
    }

    public abstract boolean canDrag();

    public abstract boolean canSwipe();

    public View getDraggableView() {
        return null;
    }

    public void onItemSelect() {
    }

    public void onItemClear() {
    }
}
