/*
 * Backs a reorderable, swipeable list of trip destinations on the gesture recycler library; the
 * adapter binds each Destination's name. The holder uses the arrows view as the drag handle. While
 * the single active order has status customer_in_car, binding hides those arrows and shows a
 * completed marker for completed destinations. Selecting an item fades its label background to the
 * primary colour and posts an event on the default EventBus; clearing the selection fades it back.
 */
package sk.dorravio.vbtaxi.adapters;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.thesurix.gesturerecycler.GestureAdapter;
import com.thesurix.gesturerecycler.GestureViewHolder;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.data.ActiveOrders;
import sk.dorravio.vbtaxi.data.Destination;
import sk.dorravio.vbtaxi.events.OrderPanelSetLatestDestinationsEvent;

public class DestinationsAdapter extends GestureAdapter<Destination, GestureViewHolder> {

    @Override
    public GestureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_destination, parent, false);
        return new DestinationsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GestureViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Position indexes getData(), the library's backing list; a null entry leaves the row as
        // it was.
        Destination destination = getData().get(position);
        if (destination != null) {
            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.mDestinationLabel.setText(destination.name);
            // Outside this state, the visibility of the arrows and the marker is not touched.
            // Hiding the arrows also hides the drag handle, since mItemDrag is the same view. Both
            // status fields must be non-null here.
            if (ActiveOrders.exist() && ActiveOrders.getSingleOrder().status.equals("customer_in_car")) {
                viewHolder.mDestinationArrows.setVisibility(View.GONE);
                // The marker is set either way, so a recycled holder does not keep an earlier one.
                viewHolder.mDestinationCompleted.setVisibility(destination.status.equals("completed") ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Replaces the data with a one-element list holding a blank Destination; afterSetAdapter swaps
     * that for an empty list. Both build new lists, so earlier data is dropped.
     */
    public void beforeSetAdapter() {
        setData(new ArrayList<>(Arrays.asList(new Destination())));
    }

    public void afterSetAdapter() {
        setData(new ArrayList<>());
    }

    public static class ViewHolder extends GestureViewHolder {

        /**
         * Length of each select or clear colour fade, in milliseconds.
         */
        private final static int SELECT_DURATION_IN_MS = 250;

        public TextView mDestinationLabel;
        public LinearLayout mDestinationArrows;
        public LinearLayout mDestinationCompleted;
        public LinearLayout mItemDrag;

        public ViewHolder(View itemView) {
            super(itemView);
            mDestinationLabel = itemView.findViewById(R.id.destination_name);
            mDestinationArrows = itemView.findViewById(R.id.destination_arrows);
            mDestinationCompleted = itemView.findViewById(R.id.destination_completed);
            // The arrows view doubles as the drag handle that getDraggableView returns.
            mItemDrag = mDestinationArrows;
        }

        @Override
        public View getDraggableView() {
            return mItemDrag;
        }

        @Override
        public boolean canDrag() {
            return true;
        }

        @Override
        public boolean canSwipe() {
            return true;
        }

        @Override
        public void onItemSelect() {
            // Fades the label background from white to primary and notifies through an
            // OrderPanelSetLatestDestinationsEvent. The event is posted at once, right after
            // start, not when the fade ends.
            int colorFrom = ContextCompat.getColor(itemView.getContext(), R.color.colorWhite);
            int colorTo = ContextCompat.getColor(itemView.getContext(), R.color.colorPrimary);

            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(SELECT_DURATION_IN_MS);
            colorAnimation.addUpdateListener(getBackgroundAnimatorListener(mDestinationLabel, colorAnimation));
            colorAnimation.start();

            EventBus.getDefault().post(new OrderPanelSetLatestDestinationsEvent());
        }

        @Override
        public void onItemClear() {
            // Reverse fade from primary back to white; no event is posted on clear.
            int colorFrom = ContextCompat.getColor(itemView.getContext(), R.color.colorPrimary);
            int colorTo = ContextCompat.getColor(itemView.getContext(), R.color.colorWhite);

            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(SELECT_DURATION_IN_MS);
            colorAnimation.addUpdateListener(getBackgroundAnimatorListener(mDestinationLabel, colorAnimation));
            colorAnimation.start();
        }

        /**
         * On each frame, copies the animator's current ARGB int, produced by ArgbEvaluator, to the
         * view's background.
         */
        private ValueAnimator.AnimatorUpdateListener getBackgroundAnimatorListener(final TextView view, final ValueAnimator colorAnimation) {
            return new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    view.setBackgroundColor((int) colorAnimation.getAnimatedValue());
                }
            };
        }

        private ValueAnimator.AnimatorUpdateListener getTextAnimatorListener(final TextView view, final ValueAnimator colorAnimation) {
            return new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    view.setTextColor((int) colorAnimation.getAnimatedValue());
                }
            };
        }
    }
}
