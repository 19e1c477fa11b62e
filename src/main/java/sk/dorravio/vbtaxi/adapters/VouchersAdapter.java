/*
 * Shows vouchers in a swipeable list built on the gesture recycler library, each row with its code
 * and discount text. Rows can be swiped but not dragged, since the holder reports no drag handle.
 * Selecting a row fades its whole background from white to the primary colour, and clearing fades
 * it back. Neither step posts an event.
 */
package sk.dorravio.vbtaxi.adapters;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.thesurix.gesturerecycler.GestureAdapter;
import com.thesurix.gesturerecycler.GestureViewHolder;

import java.util.ArrayList;
import java.util.Arrays;

import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.data.Voucher;

public class VouchersAdapter extends GestureAdapter<Voucher, GestureViewHolder> {

    @Override
    public GestureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_voucher, parent, false);
        return new VouchersAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GestureViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        Voucher item = getData().get(position);
        // A null entry leaves the row's texts as they were.
        if (item != null) {
            ViewHolder viewHolder = (ViewHolder) holder;

            viewHolder.mCodeText.setText(item.code);
            viewHolder.mDiscountText.setText(item.discount);
        }
    }

    /**
     * Replaces the data with a one-element list holding a blank Voucher; afterSetAdapter replaces
     * that with an empty list. Each call drops the earlier data.
     */
    public void beforeSetAdapter() {
        setData(new ArrayList<>(Arrays.asList(new Voucher())));
    }

    public void afterSetAdapter() {
        setData(new ArrayList<>());
    }

    public static class ViewHolder extends GestureViewHolder {

        /**
         * Duration of each colour fade, in milliseconds.
         */
        private final static int SELECT_DURATION_IN_MS = 250;

        public TextView mCodeText;
        public TextView mDiscountText;

        public ViewHolder(View itemView) {
            super(itemView);

            mCodeText = itemView.findViewById(R.id.voucher_code);
            mDiscountText = itemView.findViewById(R.id.voucher_discount);
        }

        @Override
        public View getDraggableView() {
            // No handle view and canDrag returning false together turn dragging off, while swiping
            // stays on.
            return null;
        }

        @Override
        public boolean canDrag() {
            return false;
        }

        @Override
        public boolean canSwipe() {
            return true;
        }

        @Override
        public void onItemSelect() {
            int colorFrom = ContextCompat.getColor(itemView.getContext(), R.color.colorWhite);
            int colorTo = ContextCompat.getColor(itemView.getContext(), R.color.colorPrimary);

            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(SELECT_DURATION_IN_MS);
            // Animates itemView, the whole row, rather than a single text view.
            colorAnimation.addUpdateListener(getBackgroundAnimatorListener(itemView, colorAnimation));
            colorAnimation.start();
        }

        @Override
        public void onItemClear() {
            int colorFrom = ContextCompat.getColor(itemView.getContext(), R.color.colorPrimary);
            int colorTo = ContextCompat.getColor(itemView.getContext(), R.color.colorWhite);

            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(SELECT_DURATION_IN_MS);
            colorAnimation.addUpdateListener(getBackgroundAnimatorListener(itemView, colorAnimation));
            colorAnimation.start();
        }

        /**
         * On each frame, sets the view background to the animator's current ARGB int from
         * ArgbEvaluator.
         */
        private ValueAnimator.AnimatorUpdateListener getBackgroundAnimatorListener(final View view, final ValueAnimator colorAnimation) {
            return new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    view.setBackgroundColor((int) colorAnimation.getAnimatedValue());
                }
            };
        }
    }
}
