package com.thesurix.gesturerecycler;

// Stand-in for gesture-recycler: what RecyclerItemTouchListener does on a tap, double tap or long
// press on a row; by default nothing, leaving the touch to the row's own views.
public class DefaultItemClickListener<T> {
    public boolean onItemClick(T item, int position) {
        return false;
    }

    public boolean onDoubleTap(T item, int position) {
        return false;
    }

    public void onItemLongPress(T item, int position) {
    }
}
