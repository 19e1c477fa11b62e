/*
 * The GestureDetector is built on the first intercepted event from the RecyclerView's context,
 * then reused. A consumed tap makes intercept return true, so the RecyclerView sends the rest of
 * that gesture to onTouchEvent. item() casts the adapter to GestureAdapter.
 */
package com.thesurix.gesturerecycler;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

// Stand-in for gesture-recycler: turns taps, double taps and long presses on the rows of a
// RecyclerView with a GestureAdapter into calls with the row's item. A tap or double tap the
// listener consumes (returns true for) is kept from the row's own views.
public class RecyclerItemTouchListener<T> implements RecyclerView.OnItemTouchListener {
    private final DefaultItemClickListener<T> mListener;
    private GestureDetector mDetector;

    public RecyclerItemTouchListener(DefaultItemClickListener<T> listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(final RecyclerView recyclerView, MotionEvent event) {
        if (mDetector == null) {
            mDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    int position = position(recyclerView, e);
                    return position != RecyclerView.NO_POSITION && mListener.onItemClick(item(recyclerView, position), position);
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    int position = position(recyclerView, e);
                    return position != RecyclerView.NO_POSITION && mListener.onDoubleTap(item(recyclerView, position), position);
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    int position = position(recyclerView, e);
                    if (position != RecyclerView.NO_POSITION) mListener.onItemLongPress(item(recyclerView, position), position);
                }
            });
        }
        return mDetector.onTouchEvent(event);
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        mDetector.onTouchEvent(event);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private static int position(RecyclerView recyclerView, MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        return child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
    }

    @SuppressWarnings("unchecked")
    private T item(RecyclerView recyclerView, int position) {
        return ((GestureAdapter<T, ?>) recyclerView.getAdapter()).getData().get(position);
    }
}
