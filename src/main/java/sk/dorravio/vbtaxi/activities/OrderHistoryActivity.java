/*
 * Shows one past order: it reads an order id from the launching intent, loads that order's details
 * with a GET "order_history" call, and fills the shared mOrder with prices, addresses,
 * destinations, route points and any rating. Only after a successful load does init() build the
 * sliding panel, start the map and fill the text views; the map itself is drawn later, in
 * onMapReady, from the same mOrder. From the panel the user can submit a star rating, which is
 * sent with a PUT "rating" call and then shown in place of the rate button. The repeat menu item
 * hands mOrder to the caller through Data.orderRepeat and closes the screen with RESULT_OK.
 */
package sk.dorravio.vbtaxi.activities;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mikepenz.iconics.view.IconicsImageView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.data.ActiveOrders;
import sk.dorravio.vbtaxi.data.Data;
import sk.dorravio.vbtaxi.data.Destination;
import sk.dorravio.vbtaxi.data.Order;
import sk.dorravio.vbtaxi.data.Settings;
import sk.dorravio.vbtaxi.events.LoginExpiredEvent;
import sk.dorravio.vbtaxi.utils.RestClient;
import sk.dorravio.vbtaxi.utils.Utils;

/**
 * Implements OnMapReadyCallback so that getMapAsync in init() can deliver the map back to this
 * activity.
 */
public class OrderHistoryActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Set only in onMapReady, so it is null until the map has loaded; drawOnMap is only called
     * from there.
     */
    private GoogleMap mGoogleMap;
    /**
     * Zoom level used by drawOnMap when it centres the camera on the chosen point.
     */
    private float mCameraDefaultZoom = 13;

    private SlidingUpPanelLayout mSlidingUpPanel;
    /**
     * Mirrors the panel state so a tap on the arrow knows which way to toggle; it changes only
     * when the panel settles in EXPANDED or COLLAPSED.
     */
    private boolean mSlidingUpPanelExpanded = false;
    private ImageView mArrow;

    /**
     * Created only when a positive order id arrives, and filled field by field from the server
     * response before init() reads it.
     */
    private  Order  mOrder;

    /**
     * Star counts picked in the rating dialog; 0 means no star chosen yet, and rateOrder resets
     * both to 0 each time it opens.
     */
    int mDriverRating = 0;
    int mOverallRating = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);
        getSupportActionBar().setTitle(getResources().getString(R.string.history_app_bar_title));

        // getInt returns 0 when the key is absent, so a missing or zero id falls through to
        // finish() below.
        int orderId = 0;
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            orderId = extra.getInt("order_id");
        }

        if (orderId > 0) {
            // Only the id is known at this point; every other field is filled in when the response
            // arrives.
            mOrder = new Order();

            mOrder.id = orderId;
            // Shows the loading indicator; both callbacks below hide it again with
            // toggleLoading(null).
            Utils.toggleLoading(this);
            RestClient.instance.apiCall(Request.Method.GET, "order_history", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Utils.toggleLoading(null);
                    // Runs for every response, before the success check, so the shared result
                    // handling sees failed responses too.
                    RestClient.processResult(OrderHistoryActivity.this, response);
                    // Only a successful response fills the order and calls init(); otherwise no
                    // views are filled.
                    if (response.optBoolean("success")) {
                        mOrder.price = response.optString("order_price");
                        mOrder.paymentType = response.optString("order_payment_type");
                        mOrder.dateTime = response.optString("order_datetime");
                        mOrder.carId = response.optInt("car_id");
                        mOrder.carNumber = response.optString("car_number");
                        mOrder.carLabel = response.optString("car_label");
                        mOrder.from = response.optString("from");
                        mOrder.to = response.optString("to");
                        // The pick-up and drop-off list are reset here because the loop below
                        // fills them from scratch.
                        mOrder.pickUp = null;
                        mOrder.dropOffs = new ArrayList<>();

                        JSONArray destinations = response.optJSONArray("destinations");
                        // A missing or empty "destinations" array leaves pickUp null and dropOffs
                        // empty, which later disables the destination list and the repeat action.
                        if (destinations != null && destinations.length() > 0) {
                            for (int i = 0; i < destinations.length(); i++) {
                                try {
                                    JSONObject obj = destinations.getJSONObject(i);

                                    Destination destination = new Destination();
                                    destination.id = obj.optInt("id");
                                    destination.type = obj.optString("type");
                                    destination.status = obj.optString("status");
                                    destination.name = obj.optString("address");
                                    destination.lat = obj.optDouble("lat");
                                    destination.lng = obj.optDouble("lng");

                                    // Any entry typed "pick_up" replaces pickUp, so if several
                                    // arrive the last one wins; every other type is kept as a
                                    // drop-off in server order.
                                    if (destination.type.equals("pick_up"))
                                        mOrder.pickUp = destination;
                                    else
                                        mOrder.dropOffs.add(destination);

                                } catch (JSONException e) {
                                    // A malformed entry is skipped and the rest of the array is
                                    // still read.
                                    e.printStackTrace();
                                }
                            }
                        }

                        JSONArray route = response.optJSONArray("locations");
                        if (route != null && route.length() > 0) {
                            for (int i = 0; i < route.length(); i++) {
                                try {
                                    JSONObject location = route.getJSONObject(i);
                                    // A missing coordinate defaults to 0, which the check below
                                    // then drops.
                                    double lat = location.optDouble("lat", 0);
                                    double lng = location.optDouble("lng", 0);

                                    // A point is kept only if both latitude and longitude are
                                    // above zero, so any point at or below zero on either axis is
                                    // left out of the route.
                                    if (lat > 0 && lng > 0)
                                        mOrder.route.add(new LatLng(lat, lng));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Without "rating_exists" the other rating fields are not read, and
                        // setValues shows the rate button instead of stars.
                        if (response.optBoolean("rating_exists")) {
                            mOrder.ratingExists = true;
                            mOrder.ratingOverall = response.optInt("rating_overall");
                            mOrder.ratingDriver = response.optInt("rating_driver");
                            mOrder.ratingComment = response.optString("rating_comment");
                        } else
                            mOrder.ratingExists = false;

                        // Called last because setValues and the later drawOnMap both read the
                        // fields filled above.
                        init();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed request hides the loader, shows the connection toast and closes the
                    // screen, since there is nothing to display.
                    Utils.toggleLoading(null);
                    Toast.makeText(OrderHistoryActivity.this, getResources().getString(R.string.common_toast_connection_error), Toast.LENGTH_LONG).show();
                    finish();
                }
            }, new Pair<>("order_id", String.valueOf(orderId)));
        }
        else
            finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop; because the subscriber is sticky, a
        // LoginExpiredEvent posted before registration is still delivered on register.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true)
    public void onEvent(LoginExpiredEvent event) {
        // An expired login closes this screen.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The repeat item is handled here; repeatOrder does its own checks before anything is sent
        // back.
        if (menuItem.getItemId() == R.id.history_repeat) {
            repeatOrder();
            return true;
        }
        // Other items return false, so they are not consumed here.
        return false;
    }

    /**
     * Wires the panel, starts the map and fills the views; it assumes mOrder has already been
     * filled by a successful load.
     */
    private void init() {
        mSlidingUpPanel = findViewById(R.id.history_sliding_layout);
        mSlidingUpPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Intermediate states such as dragging are ignored, so the flag and the arrow icon
                // only change once the panel settles.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    mSlidingUpPanelExpanded = true;
                    mArrow.setImageResource(R.drawable.ic_action_expand_black);
                }
                else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    mSlidingUpPanelExpanded = false;
                    mArrow.setImageResource(R.drawable.ic_action_collapse_black);
                }
            }

            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }
        });

        mArrow = findViewById(R.id.history_panel_arrow_image);
        mArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag decides the direction: an expanded panel is collapsed, anything else is
                // expanded.
                if (mSlidingUpPanelExpanded)
                    mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                else
                    mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }});

        LinearLayout panel = findViewById(R.id.history_panel);
        // An empty click listener makes the panel clickable, so taps on it are consumed by the
        // panel instead of reaching the views behind it.
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //silence
            }});


        MapView mapView = findViewById(R.id.map);
        if (mapView != null) {
            // The MapView lifecycle is forwarded by hand here, with no saved state; getMapAsync
            // then calls onMapReady once the map is available.
            mapView.onCreate(null);
            mapView.onResume();
            mapView.getMapAsync(this);
        }

        setValues();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        MapsInitializer.initialize(this);

        mGoogleMap = googleMap;
        // The map type comes from the user's settings; the disabled gestures and toolbar keep the
        // view flat and north-up.
        mGoogleMap.setMapType(Settings.googleMapType());
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        mGoogleMap.getUiSettings().setRotateGesturesEnabled(false);
        mGoogleMap.getUiSettings().setTiltGesturesEnabled(false);
        mGoogleMap.getUiSettings().setIndoorLevelPickerEnabled(false);

        drawOnMap();
    }

    /**
     * Adds markers for all destinations, the route polyline, then centres the camera. The centre
     * is the pick-up if there is one, else the first drop-off, else the first route point.
     */
    private void drawOnMap() {
        LatLng center = null;

        if (mOrder.pickUp != null) {
            center = new LatLng(mOrder.pickUp.lat, mOrder.pickUp.lng);
            mGoogleMap.addMarker(new MarkerOptions()
                    .position(center)
                    .title(mOrder.pickUp.name)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_green)));
        }

        // Counts drop-offs from 1; every drop-off but the last gets an orange icon with its
        // number, and the last gets the red marker. With three drop-offs the icons are "1", "2"
        // and red; a single drop-off is just red.
        int orderOfDropOff = 1;
        for (Destination dropOff : mOrder.dropOffs) {
            LatLng latLng = new LatLng(dropOff.lat, dropOff.lng);
            mGoogleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(dropOff.name)
                    .icon(orderOfDropOff < mOrder.dropOffs.size() ?
                            BitmapDescriptorFactory.fromBitmap(createNumberedMarkerIcon(orderOfDropOff)) :
                            BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_red)));
            orderOfDropOff++;

            if (center == null)
                center = latLng;
        }

        // A route of zero or one point draws no line, since a polyline needs at least two points.
        if (mOrder.route.size() > 1) {
            PolylineOptions polylineOptions = new PolylineOptions()
                    .width(5)
                    .color(ContextCompat.getColor(this, R.color.oolorRouteBlue))
                    .geodesic(true);

            for (LatLng latLng : mOrder.route) {
                polylineOptions.add(latLng);
                // The route only sets the centre when neither a pick-up nor a drop-off exists.
                if (center == null)
                    center = latLng;
            }

            mGoogleMap.addPolyline(polylineOptions);
        }

        // With no pick-up, drop-off or route line, the camera stays where the map put it.
        if (center != null)
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, mCameraDefaultZoom));
    }

    /**
     * Copies the loaded order into the panel's text views, builds the destination list and shows
     * either the saved rating or the rate button.
     */
    private void setValues() {
        TextView from = findViewById(R.id.history_from);
        TextView to = findViewById(R.id.history_to);
        TextView date = findViewById(R.id.history_datetime);
        TextView price = findViewById(R.id.history_price);
        TextView vehicle = findViewById(R.id.history_vehicle);

        from.setText(mOrder.from);
        to.setText(mOrder.to);
        date.setText(mOrder.dateTime);
        price.setText(mOrder.price);
        // Shown as "number - label"; when a field is absent from the response, optString gives an
        // empty string and the text becomes " - ".
        vehicle.setText(mOrder.carNumber + " - " + mOrder.carLabel);

        // The list is built only when there is at least one destination; the pick-up goes first,
        // followed by drop-offs in server order.
        if (mOrder.pickUp != null || !mOrder.dropOffs.isEmpty()) {
            ListView listView = findViewById(R.id.history_destinations);

            final ArrayList<Destination> destinations = new ArrayList<>();
            if (mOrder.pickUp != null)
                destinations.add(mOrder.pickUp);
            for (Destination dropOff : mOrder.dropOffs)
                destinations.add(dropOff);

            BaseAdapter adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return destinations.size();
                }

                @Override
                public Object getItem(int position) {
                    return destinations.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View view, ViewGroup parent) {
                    // Reuses the recycled row view when the list supplies one and inflates a new
                    // row only when it does not.
                    if (view == null)
                        view = getLayoutInflater().inflate(R.layout.list_item_history_destination, parent, false);

                    Destination destination = (Destination) getItem(position);

                    TextView type = view.findViewById(R.id.history_destination_type);
                    TextView name = view.findViewById(R.id.history_destination_name);
                    // Rows whose type is not "pick_up" are all labelled as drop-offs, matching how
                    // the loader split them.
                    type.setText(getResources().getString(destination.type.equals("pick_up") ? R.string.history_label_pick_up : R.string.history_label_drop_off));
                    name.setText(destination.name);

                    return view;
                }
            };

            listView.setAdapter(adapter);
        }

        // A stored rating is displayed read-only; otherwise the rate button is shown and opens the
        // rating dialog.
        if (mOrder.ratingExists)
            setRating();
        else {
            Button rateButton = findViewById(R.id.history_rate_button);
            rateButton.setVisibility(View.VISIBLE);
            rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rateOrder();
                }});
        }
    }

    /**
     * Hides the rate button and lights the saved star counts, used both after loading and after a
     * successful rating submission.
     */
    private void setRating() {
        Button rateButton = findViewById(R.id.history_rate_button);
        rateButton.setVisibility(View.GONE);

        LinearLayout rating = findViewById(R.id.history_rating);
        rating.setVisibility(View.VISIBLE);

        TextView comment = findViewById(R.id.history_rating_comment);
        comment.setText(mOrder.ratingComment);

        IconicsImageView driver1 = findViewById(R.id.driver_rating_1);
        IconicsImageView driver2 = findViewById(R.id.driver_rating_2);
        IconicsImageView driver3 = findViewById(R.id.driver_rating_3);
        IconicsImageView driver4 = findViewById(R.id.driver_rating_4);
        IconicsImageView driver5 = findViewById(R.id.driver_rating_5);

        final ArrayList<IconicsImageView> ratingDriver = new ArrayList<>();
        ratingDriver.add(driver1);
        ratingDriver.add(driver2);
        ratingDriver.add(driver3);
        ratingDriver.add(driver4);
        ratingDriver.add(driver5);

        for (IconicsImageView driver: ratingDriver) {
            // Each star's tag holds its number as text; a star lights when that number is at most
            // the saved rating. With a rating of 3, a star tagged 2 is active and one tagged 4 is
            // inactive.
            if (Integer.valueOf(driver.getTag().toString()) <= mOrder.ratingDriver)
                driver.getIcon().colorRes(R.color.colorStarActive);
            else
                driver.getIcon().colorRes(R.color.colorStarInactive);
        }

        IconicsImageView overall1 = findViewById(R.id.overall_rating_1);
        IconicsImageView overall2 = findViewById(R.id.overall_rating_2);
        IconicsImageView overall3 = findViewById(R.id.overall_rating_3);
        IconicsImageView overall4 = findViewById(R.id.overall_rating_4);
        IconicsImageView overall5 = findViewById(R.id.overall_rating_5);

        final ArrayList<IconicsImageView> ratingOverall = new ArrayList<>();
        ratingOverall.add(overall1);
        ratingOverall.add(overall2);
        ratingOverall.add(overall3);
        ratingOverall.add(overall4);
        ratingOverall.add(overall5);

        for (IconicsImageView overall: ratingOverall) {
            if (Integer.valueOf(overall.getTag().toString()) <= mOrder.ratingOverall)
                overall.getIcon().colorRes(R.color.colorStarActive);
            else
                overall.getIcon().colorRes(R.color.colorStarInactive);
        }
    }

    /**
     * Opens a non-cancelable dialog where the user picks driver and overall stars and an optional
     * comment, then submits them with a PUT "rating" call.
     */
    private void rateOrder() {
        // Cleared so that stars picked in an earlier, closed dialog do not carry over.
        mDriverRating = 0;
        mOverallRating = 0;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_order_completed, null));
        // Back presses and outside taps do not close the dialog; only its two buttons do.
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog is shown before its views are looked up, since findViewById below searches
        // the dialog's own content.
        dialog.show();

        TextView price = dialog.findViewById(R.id.price);
        price.setText(mOrder.price);

        TextView paymentType = dialog.findViewById(R.id.payment_type);
        paymentType.setText(mOrder.paymentType);

        final EditText comment = dialog.findViewById(R.id.comment);

        IconicsImageView driver1 = dialog.findViewById(R.id.driver_rating_1);
        IconicsImageView driver2 = dialog.findViewById(R.id.driver_rating_2);
        IconicsImageView driver3 = dialog.findViewById(R.id.driver_rating_3);
        IconicsImageView driver4 = dialog.findViewById(R.id.driver_rating_4);
        IconicsImageView driver5 = dialog.findViewById(R.id.driver_rating_5);

        final ArrayList<IconicsImageView> ratingDriver = new ArrayList<>();
        ratingDriver.add(driver1);
        ratingDriver.add(driver2);
        ratingDriver.add(driver3);
        ratingDriver.add(driver4);
        ratingDriver.add(driver5);

        View.OnClickListener driverClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped star's tag becomes the rating, and all stars up to that number are
                // recoloured active. Tapping the star tagged 4 sets mDriverRating to 4 and leaves
                // only star 5 inactive.
                mDriverRating = Integer.valueOf(v.getTag().toString());
                for (IconicsImageView driver: ratingDriver) {
                    if (Integer.valueOf(driver.getTag().toString()) <= mDriverRating)
                        driver.getIcon().colorRes(R.color.colorStarActive);
                    else
                        driver.getIcon().colorRes(R.color.colorStarInactive);
                }
            }
        };

        for (IconicsImageView driver: ratingDriver)
            driver.setOnClickListener(driverClickListener);

        IconicsImageView overall1 = dialog.findViewById(R.id.overall_rating_1);
        IconicsImageView overall2 = dialog.findViewById(R.id.overall_rating_2);
        IconicsImageView overall3 = dialog.findViewById(R.id.overall_rating_3);
        IconicsImageView overall4 = dialog.findViewById(R.id.overall_rating_4);
        IconicsImageView overall5 = dialog.findViewById(R.id.overall_rating_5);

        final ArrayList<IconicsImageView> ratingOverall = new ArrayList<>();
        ratingOverall.add(overall1);
        ratingOverall.add(overall2);
        ratingOverall.add(overall3);
        ratingOverall.add(overall4);
        ratingOverall.add(overall5);

        View.OnClickListener overallClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works the same way as the driver stars, but stores into mOverallRating.
                mOverallRating = Integer.valueOf(v.getTag().toString());
                for (IconicsImageView overall: ratingOverall) {
                    if (Integer.valueOf(overall.getTag().toString()) <= mOverallRating)
                        overall.getIcon().colorRes(R.color.colorStarActive);
                    else
                        overall.getIcon().colorRes(R.color.colorStarInactive);
                }
            }
        };

        for (IconicsImageView overall: ratingOverall)
            overall.setOnClickListener(overallClickListener);

        Button positive = dialog.findViewById(R.id.positive_button);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both ratings must be at least one star before anything is sent; the comment may
                // be empty.
                if (mDriverRating > 0 && mOverallRating > 0) {
                    // The comment and the stars are captured before dismiss so the request and the
                    // saved order use the same values.
                    final String commentText = comment.getText().toString();
                    final int driverRating = mDriverRating;
                    final int overallRating = mOverallRating;

                    // The dialog closes before the request, so the response updates the panel
                    // rather than the dialog.
                    dialog.dismiss();
                    RestClient.instance.apiCall(Request.Method.PUT, "rating", new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Runs for every response; the local order changes only if the server
                            // reports success.
                            RestClient.processResult(OrderHistoryActivity.this, response);
                            if (response.optBoolean("success")) {
                                Toast.makeText(OrderHistoryActivity.this, getResources().getString(R.string.order_toast_rating_saved), Toast.LENGTH_LONG).show();

                                // Copies the submitted values into mOrder so setRating shows
                                // exactly what was sent and the rate button disappears.
                                mOrder.ratingExists = true;
                                mOrder.ratingDriver = driverRating;
                                mOrder.ratingOverall = overallRating;
                                mOrder.ratingComment = commentText;

                                setRating();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a failed request only a toast appears; ratingExists stays false
                            // and the rate button stays visible, so the user can try again.
                            Toast.makeText(OrderHistoryActivity.this, getResources().getString(R.string.common_toast_connection_error), Toast.LENGTH_LONG).show();
                        }
                    }, new Pair<>("order_id", String.valueOf(mOrder.id)), new Pair<>("rating_driver", String.valueOf(driverRating)), new Pair<>("rating_overall", String.valueOf(overallRating)), new Pair<>("rating_comment", commentText));
                }
                else
                    Toast.makeText(OrderHistoryActivity.this, getResources().getString(R.string.order_toast_rating_stars_required), Toast.LENGTH_LONG).show();
            }});

        // Cancelling just closes the dialog; the star fields stay set until the next rateOrder
        // resets them.
        Button negative = dialog.findViewById(R.id.negative_button);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }});
    }

    /**
     * Repeating needs a pick-up point and no currently active order; either missing condition
     * shows a toast and stops before the confirmation dialog.
     */
    private void repeatOrder() {
        if (mOrder.pickUp == null) {
            Toast.makeText(this, getResources().getString(R.string.history_toast_unable_to_repeat_no_pick_up), Toast.LENGTH_LONG).show();
            return;
        }

        if (ActiveOrders.exist()) {
            Toast.makeText(this, getResources().getString(R.string.history_toast_unable_to_repeat_active_order_exists), Toast.LENGTH_LONG).show();
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_order_repeat, null));

        final AlertDialog dialog = builder.create();
        // The transparent window background lets the dialog layout draw its own shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        Button positive = dialog.findViewById(R.id.positive_button);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before repeatOrderSend, which finishes the activity.
                dialog.dismiss();
                repeatOrderSend();
            }});

        Button negative = dialog.findViewById(R.id.negative_button);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }});
    }

    /**
     * Hands the whole loaded order to the caller through the static Data.orderRepeat field rather
     * than through the result intent, then returns RESULT_OK.
     */
    private void repeatOrderSend() {
        Data.orderRepeat = mOrder;

        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Draws the given number in white bold text with a black shadow onto a copy of the orange
     * marker, for use as a drop-off icon.
     */
    private Bitmap createNumberedMarkerIcon(int number) {
        Resources resources = getResources();
        // Copied into a mutable ARGB_8888 bitmap because the Canvas below draws into it.
        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_marker_orange).copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint();
        paint.setTextSize(Utils.dpToPx(18));
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        paint.setShadowLayer(Utils.dpToPx(3), 0, 0, Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);

        Rect bounds = new Rect();
        paint.getTextBounds(String.valueOf(number), 0, String.valueOf(number).length(), bounds);
        // Because bounds.right - bounds.left equals bounds.width(), x reduces to half the bitmap
        // width; with centre alignment the text is centred horizontally.
        float x = (bitmap.getWidth() - (bounds.right - bounds.left) + bounds.width()) / 2f;
        // Centres the text vertically in the upper two-thirds of the marker, using integer
        // division for the height. For a 90 px tall marker and 20 px tall text: 90 / 3 * 2 = 60,
        // (60 - 20) / 2 + 20 = 40, so the baseline sits at 40 and the text spans about 20 to 40.
        float y = (bitmap.getHeight() / 3 * 2 - (bounds.bottom - bounds.top)) / 2f + bounds.height();

        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(String.valueOf(number), x, y, paint);

        // The caller wraps the returned bitmap with BitmapDescriptorFactory.fromBitmap for its
        // marker.
        return bitmap;
    }
}
