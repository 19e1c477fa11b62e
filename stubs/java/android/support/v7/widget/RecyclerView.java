package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

// Stand-in for the old support library's RecyclerView, which SlidingUpPanel 3.4.0 checks scrollable
// children against. The app's lists are AndroidX RecyclerViews, so no instance of this one exists.
public abstract class RecyclerView extends ViewGroup {

    public RecyclerView(Context context) { super(context); }

    public abstract Adapter getAdapter();

    public abstract LayoutManager getLayoutManager();

    public abstract int getChildLayoutPosition(View child);

    public abstract static class Adapter {
        public abstract int getItemCount();
    }

    public abstract static class LayoutManager {
        public abstract int getDecoratedBottom(View child);

        public abstract int getDecoratedMeasuredHeight(View child);

        public abstract int getDecoratedTop(View child);
    }
}
