/*
 * Lists the user's past rides page by page. loadMoreOrders calls the "order_history" endpoint with
 * the current page and limit, appends the parsed Order objects to mDataSource and hands the list
 * to OrdersAdapter. The scroll listener asks for the next page when the bottom of the list is
 * visible, while mLoading and mNoMoreOrders block repeat requests. Tapping a row opens that ride's
 * history screen; a RESULT_OK from it is passed up and closes this screen as well. A sticky
 * LoginExpiredEvent closes the screen while it is started.
 */
package sk.dorravio.vbtaxi.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.adapters.OrdersAdapter;
import sk.dorravio.vbtaxi.data.Order;
import sk.dorravio.vbtaxi.data.User;
import sk.dorravio.vbtaxi.events.LoginExpiredEvent;
import sk.dorravio.vbtaxi.utils.RestClient;

public class MyRidesActivity extends AppCompatActivity {

    private static final int ORDER_HISTORY_ACTIVITY_CODE = 1;

    /**
     * Holds every order loaded so far. Each page is appended, never replaced, and the whole list
     * is handed to the adapter again.
     */
    private ArrayList<Order> mDataSource = new ArrayList<>();
    private OrdersAdapter mAdapter;
    private ListView mListView;
    private TextView mDisclaimer;
    /**
     * Starts true because onCreate issues the first request itself, so scroll callbacks during the
     * first layout cannot request the first page a second time.
     */
    private boolean mLoading = true;
    /**
     * Page number sent with the next request. It advances only after a page that returned at least
     * one order, so a failed request retries the same page rather than skipping one.
     */
    private int mPage = 1;
    private int mLimit = 20;
    /**
     * Set once the server returns an empty or missing orders array; after that, reaching the
     * bottom sends no more requests.
     */
    private boolean mNoMoreOrders = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_rides);
        getSupportActionBar().setTitle(getResources().getString(R.string.my_rides_app_bar_title));
        mListView = findViewById(R.id.list_my_rides);
        mAdapter = new OrdersAdapter(MyRidesActivity.this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last adapter position is never treated as an order; only the rows before it
                // open the history screen.
                if(position+1 != mAdapter.getCount()){
                    Order order = (Order) mAdapter.getItem(position);
                    Intent orderHistoryIntent = new Intent(MyRidesActivity.this, OrderHistoryActivity.class);
                    orderHistoryIntent.putExtra("order_id", order.id);
                    startActivityForResult(orderHistoryIntent, ORDER_HISTORY_ACTIVITY_CODE);
                }
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Detect bottom
                if(firstVisibleItem + visibleItemCount == totalItemCount &&
                        totalItemCount != 0 &&
                        !mLoading &&
                        !mNoMoreOrders) {
                    // This ensures we would only retrieve data once even when scrolled back and forth at the bottom
                    mLoading = true;
                    // Example: with 20 rows loaded, 14 as the first visible row plus 6 visible
                    // rows gives 14 + 6 = 20, which counts as the bottom. The zero check stops an
                    // empty list from counting as scrolled to the bottom.
                    loadMoreOrders();
                }
            }
        });
        mDisclaimer = findViewById(R.id.my_rides_disclaimer);
        // The disclaimer is shown only on API level Q and above, and only when no user is logged
        // in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !User.isLogged()) {
            mDisclaimer.setVisibility(View.VISIBLE);
        }
        loadMoreOrders();
    }

    @Override
    public void onStart(){
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop(){
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @SuppressWarnings("UnusedParameters")
    @Subscribe(sticky = true)
    public void onEvent(LoginExpiredEvent event) {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == ORDER_HISTORY_ACTIVITY_CODE && resultCode == RESULT_OK){
            // Passes the history screen's RESULT_OK on to this screen's caller and closes, so the
            // result travels back up the chain.
            setResult(RESULT_OK);
            finish();
        }
    }

    private void loadMoreOrders(){
        RestClient.instance.apiCall(Request.Method.GET, "order_history", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                RestClient.processResult(MyRidesActivity.this, response);
                if(response.optBoolean("success")){
                    JSONArray orders = response.optJSONArray("orders");
                    if(orders != null && orders.length() > 0){
                        // An entry with any field missing throws JSONException and is skipped,
                        // while the rest of the page is still added.
                        for(int i = 0; i < orders.length(); i++){
                            try {
                                JSONObject object = orders.getJSONObject(i);
                                Order order = new Order();
                                order.id = object.getInt("id");
                                order.dateTime = object.getString("datetime");
                                order.from = object.getString("from");
                                order.to = object.getString("to");
                                order.price = object.getString("payment");
                                order.paymentType = object.getString("payment_type");
                                mDataSource.add(order);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The page advances even if some entries were skipped, because the server
                        // has already returned them for this page.
                        mPage += 1;
                        mAdapter.setDataSource(mDataSource);
                    } else {
                        // An empty page ends paging: the adapter is told to stop loading, and the
                        // flag blocks any further scroll-triggered requests.
                        mAdapter.stopLoading();
                        mNoMoreOrders = true;
                    }
                }
                // Reset after every response, including unsuccessful ones, so the next scroll to
                // the bottom can try again.
                mLoading = false;
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MyRidesActivity.this, getResources().getString(R.string.common_toast_connection_error), Toast.LENGTH_LONG).show();
                // Resetting here lets scrolling retry the same page, since mPage was not advanced.
                mLoading = false;
            }
        },
        new Pair<String, String>("page", String.valueOf(mPage)),
        new Pair<String, String>("limit", String.valueOf(mLimit))
        );

    }

}
