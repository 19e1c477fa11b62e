/*
 * Lists orders followed by one extra footer row that shows a loading indicator, which stopLoading
 * turns into a text message. The footer is the last position, for which getItem returns null, and
 * getView uses that null to pick the footer layout. The footer row is remembered so stopLoading
 * can update it directly. A flag keeps the stopped state when the footer is bound again.
 */
package sk.dorravio.vbtaxi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.data.Order;

public class OrdersAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<Order> mDataSource;
    /**
     * The row last bound as the footer; null until the footer has been drawn once.
     */
    private View mFooterView;
    /**
     * Set by stopLoading and never cleared in this class, so every later footer bind shows the
     * text instead of the progress bar.
     */
    private boolean mStopLoading;

    public OrdersAdapter(Context context) {
        mDataSource = new ArrayList<Order>();
        this.mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setDataSource(ArrayList<Order> items) {
        mDataSource = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One more than the data, for the footer: 3 orders give 4 rows, and an empty list still
        // gives 1, the footer alone.
        return mDataSource.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The last position is the footer and returns null, such as position 3 of 4 or position 0
        // of an empty list; earlier positions index the data directly.
        if (position == getCount() - 1) {
            return null;
        }
        return mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (convertView == null) {
            rowView = mInflater.inflate(R.layout.list_item_order, parent, false);
        }

        Order order = (Order) getItem(position);

        LinearLayout left = rowView.findViewById(R.id.order_list_left);
        LinearLayout right = rowView.findViewById(R.id.order_list_right);
        LinearLayout loading = rowView.findViewById(R.id.order_list_loading);

        if (order != null) {
            TextView datetime = rowView.findViewById(R.id.order_datetime);
            TextView from = rowView.findViewById(R.id.order_from);
            TextView to = rowView.findViewById(R.id.order_to);
            TextView price = rowView.findViewById(R.id.order_price);
            TextView paymentType = rowView.findViewById(R.id.order_payment_type);

            datetime.setText(order.dateTime);
            from.setText(order.from);
            to.setText(order.to);
            price.setText(order.price);
            paymentType.setText(order.paymentType);

            left.setVisibility(View.VISIBLE);
            right.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
        } else {
            left.setVisibility(View.GONE);
            right.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            mFooterView = rowView;

            // Reapplies the stopped state to this row, which may be newly inflated or recycled.
            if (mStopLoading) {
                stopLoading();
            }
        }

        return rowView;
    }

    /**
     * May be called before the footer is drawn: the flag is kept, and getView applies it when the
     * footer binds.
     */
    public void stopLoading() {
        mStopLoading = true;
        if (mFooterView != null) {
            ProgressBar loadingBar = mFooterView.findViewById(R.id.order_list_loading_bar);
            TextView loadingText = mFooterView.findViewById(R.id.order_list_loading_text);
            loadingBar.setVisibility(View.GONE);
            loadingText.setVisibility(View.VISIBLE);
        }
    }
}
