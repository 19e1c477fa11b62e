/*
 * On each frame, sets the width and height linearly between their from and to values by the
 * interpolated time, then requests layout. setParams must be called before the animation starts,
 * or all four sizes stay 0.
 */
package sk.dorravio.vbtaxi.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout width and height between the sizes given to setParams (pixels).
 */
public class ResizeAnimation extends Animation {

    private final View mView;
    private int mFromWidth;
    private int mToWidth;
    private int mFromHeight;
    private int mToHeight;

    public ResizeAnimation(View view) {
        mView = view;
    }

    public void setParams(int fromWidth, int toWidth, int fromHeight, int toHeight) {
        mFromWidth = fromWidth;
        mToWidth = toWidth;
        mFromHeight = fromHeight;
        mToHeight = toHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The cast truncates; for example, from 100 to 300 at time 0.25 gives 150, and at 0.3
        // gives 160.
        mView.getLayoutParams().width = (int) (mFromWidth + (mToWidth - mFromWidth) * interpolatedTime);
        mView.getLayoutParams().height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the animation framework that this animation changes the view's size.
        return true;
    }
}
