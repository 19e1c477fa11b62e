/*
 * Drag steps reorder the list at once but are reported once, on drop: moving a row 1→2→3 calls
 * onItemReorder(item, 1, 3) from clearView and resets mDragFrom to -1. After a swipe mDragFrom
 * stays -1, so the drop reports nothing more.
 */
package com.thesurix.gesturerecycler;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

// Stand-in for gesture-recycler: an adapter over a list of items that GestureManager's swipes and
// drags remove and reorder, reporting each change to the OnDataChangeListener.
public abstract class GestureAdapter<T, K extends GestureViewHolder> extends RecyclerView.Adapter<K> {

    public interface OnDataChangeListener<T> {
        void onItemRemoved(T item, int position);

        void onItemReorder(T item, int fromPos, int toPos);
    }

    private List<T> mData = new ArrayList<>();
    private OnDataChangeListener<T> mDataChangeListener;
    ItemTouchHelper mTouchHelper;
    boolean mManualDragEnabled;
    private int mDragFrom = -1, mDragTo;

    public List<T> getData() {
        return mData;
    }

    public void setData(List<T> data) {
        mData = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    public boolean add(T item) {
        mData.add(item);
        notifyItemInserted(mData.size() - 1);
        return true;
    }

    public void setDataChangeListener(OnDataChangeListener<T> listener) {
        mDataChangeListener = listener;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /** With manual drag on, touching the row's drag handle starts dragging it. */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final K holder, int position) {
        View handle = holder.getDraggableView();
        if (handle != null && mManualDragEnabled) {
            handle.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) mTouchHelper.startDrag(holder);
                return false;
            });
        }
    }

    void onItemSwiped(int position) {
        T item = mData.remove(position);
        notifyItemRemoved(position);
        if (mDataChangeListener != null) mDataChangeListener.onItemRemoved(item, position);
    }

    void onItemMoved(int fromPos, int toPos) {
        T item = mData.remove(fromPos);
        mData.add(toPos, item);
        notifyItemMoved(fromPos, toPos);
        if (mDragFrom < 0) mDragFrom = fromPos;
        mDragTo = toPos;
    }

    /** A drag is reported once, when the item is dropped. */
    void onItemDropped() {
        if (mDragFrom >= 0 && mDataChangeListener != null) mDataChangeListener.onItemReorder(mData.get(mDragTo), mDragFrom, mDragTo);
        mDragFrom = -1;
    }
}
