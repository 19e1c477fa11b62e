/*
 * Runs the order panel: it builds a three-tab pager and switches the main buttons between
 * confirm-address, send-order, add-destination and active-order states. It talks to the rest of
 * the app only through EventBus events. Sending an order gathers parts first: the send button
 * posts a request, and the handlers store four response events as they come back. Once all four
 * are present, the values are validated, copied into the mNewOrder fields and sent as a PUT to the
 * order endpoint. A blocked reply leads through a phone dialog and a PIN dialog, and then the send
 * starts again from the top. Panel state lives in boolean flags that refreshMainButton reads each
 * time it redraws the buttons.
 */
package sk.dorravio.vbtaxi.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.adapters.OrderPanelPagerAdapter;
import sk.dorravio.vbtaxi.data.ActiveOrders;
import sk.dorravio.vbtaxi.data.Destination;
import sk.dorravio.vbtaxi.data.Order;
import sk.dorravio.vbtaxi.data.User;
import sk.dorravio.vbtaxi.events.NoConnectionEvent;
import sk.dorravio.vbtaxi.events.OrderActiveCreatedEvent;
import sk.dorravio.vbtaxi.events.OrderActiveStatusChangeEvent;
import sk.dorravio.vbtaxi.events.OrderActiveUpdateEvent;
import sk.dorravio.vbtaxi.events.OrderPanelActiveOrderEvent;
import sk.dorravio.vbtaxi.events.OrderPanelAddDestinationBeginEvent;
import sk.dorravio.vbtaxi.events.OrderPanelAddDestinationClickedEvent;
import sk.dorravio.vbtaxi.events.OrderPanelAddDestinationCompleteEvent;
import sk.dorravio.vbtaxi.events.OrderPanelAddDialogEvent;
import sk.dorravio.vbtaxi.events.OrderPanelEnableClickEvent;
import sk.dorravio.vbtaxi.events.OrderPanelEnableEvent;
import sk.dorravio.vbtaxi.events.OrderPanelSendOrderDestinationsResponseEvent;
import sk.dorravio.vbtaxi.events.OrderPanelSendOrderDiscountsResponseEvent;
import sk.dorravio.vbtaxi.events.OrderPanelSendOrderMapResponseEvent;
import sk.dorravio.vbtaxi.events.OrderPanelSendOrderParametersResponseEvent;
import sk.dorravio.vbtaxi.events.OrderPanelSendOrderRequestEvent;
import sk.dorravio.vbtaxi.events.OrderPanelStateChangeEvent;
import sk.dorravio.vbtaxi.events.OrderPanelToggleEvent;
import sk.dorravio.vbtaxi.utils.RestClient;
import sk.dorravio.vbtaxi.utils.Utils;

public class OrderPanelFragment extends Fragment {
    private LinearLayout mMainButtonConfirmAddress;
    private ImageView mMainButtonConfirmAddressLeftArrow;
    private ImageView mMainButtonConfirmAddressRightArrow;
    private LinearLayout mMainButtonSendOrder;
    private TextView mMainButtonSendOrderText;
    private ImageView mMainButtonActiveOrderImage;
    private TextView mMainButtonActiveOrderText;
    private LinearLayout mAddDestinationView;
    private LinearLayout mMainButtonAddDestination;
    private Button mMainButtonCancelDestination;
    private LinearLayout mMainButtonActiveOrder;
    private ValueAnimator mMainButtonConfirmAddressAnimation;
    private ValueAnimator mMainButtonAddDestinationAnimation;
    /**
     * mPanelExpanded mirrors the last OrderPanelStateChangeEvent. mAddingDestination shows the
     * add-destination overlay. mPanelEnabled holds the last value given to toggleEnablePanel and
     * decides what both confirm buttons do. mActiveOrderExists swaps the send buttons for the
     * active-order bar. mSendOrderStarted is set just before validation and cleared inside it.
     */
    private boolean mPanelExpanded = false;
    private boolean mAddingDestination = false;
    private boolean mPanelEnabled = false;
    private boolean mActiveOrderExists = false;
    private boolean mSendOrderStarted = false;
    private ViewPager mViewPager;
    /**
     * Values of the last order that passed validation; sendOrder reads them to build the request,
     * and the unblock phone dialog prefills its field from mNewOrderPhone.
     */
    private String mNewOrderAddress, mNewOrderLatitude, mNewOrderLongitude, mNewOrderName, mNewOrderPhone, mNewOrderDateTime, mNewOrderNote, mNewOrderCarType;
    /**
     * Unlike the string fields above, the destinations and voucher lists are overwritten on every
     * validation, including one that fails.
     */
    private ArrayList<Destination> mNewOrderDestinations;
    private ArrayList<String> mNewOrderVoucherCodes;
    /**
     * Responses to the current send request, stored as they arrive; null means that part has not
     * answered yet, and sendOrderValidate sets all four back to null.
     */
    OrderPanelSendOrderMapResponseEvent mMapResponseEvent;
    OrderPanelSendOrderParametersResponseEvent mParametersResponseEvent;
    OrderPanelSendOrderDestinationsResponseEvent mDestinationsResponseEvent;
    OrderPanelSendOrderDiscountsResponseEvent mDiscountsResponseEvent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_panel, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Initialize element
        init();
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // EventBus
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void init() {
        // Make the panel consume clicks
        LinearLayout mainLayout = getView().findViewById(R.id.order_panel_main_layout);
        // Passing null still marks the layout clickable, so taps on empty parts of the panel stop
        // here instead of reaching what lies underneath.
        mainLayout.setOnClickListener(null);
        // Tab Layout
        TabLayout tabLayout = getView().findViewById(R.id.order_panel_tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.order_fragment_parameters)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.order_fragment_destinations)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.order_fragment_discounts)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorLightGrey));
        tabLayout.setTabTextColors(ContextCompat.getColor(getActivity(), R.color.colorBlack), ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        // View Pager
        mViewPager = getView().findViewById(R.id.pager);
        // The adapter gets the tab count, three, and the child fragment manager, so its pages
        // belong to this fragment.
        OrderPanelPagerAdapter orderPanelPagerAdapter = new OrderPanelPagerAdapter(getChildFragmentManager(), tabLayout.getTabCount());
        mViewPager.setAdapter(orderPanelPagerAdapter);
        // A limit equal to the tab count keeps all three pages alive, not only the neighbours of
        // the current page.
        mViewPager.setOffscreenPageLimit(tabLayout.getTabCount());
        // Pager swipes update the selected tab, and the listener below moves the pager on tab
        // taps, so the two stay in step in both directions.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
                // The keyboard is dismissed on every tab change, so it does not stay open over a
                // page without a focused field.
                Utils.dismissKeyboard(getActivity());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Main buttons
        mMainButtonConfirmAddress = getView().findViewById(R.id.order_panel_main_button_confirm_address);
        mMainButtonConfirmAddressLeftArrow = getView().findViewById(R.id.order_panel_main_button_confirm_address_left);
        mMainButtonConfirmAddressRightArrow = getView().findViewById(R.id.order_panel_main_button_confirm_address_right);
        mMainButtonSendOrder = getView().findViewById(R.id.order_panel_main_button_send_order);
        mMainButtonSendOrderText = getView().findViewById(R.id.order_panel_main_button_send_order_text);
        // Destination layout
        mAddDestinationView = getView().findViewById(R.id.order_panel_add_destination_view);
        mMainButtonAddDestination = getView().findViewById(R.id.order_panel_main_button_add_destination);
        mMainButtonCancelDestination = getView().findViewById(R.id.order_panel_main_button_cancel_destination);
        // Active order layout
        mMainButtonActiveOrder = getView().findViewById(R.id.order_panel_main_button_active_order);
        mMainButtonActiveOrderText = getView().findViewById(R.id.order_panel_main_active_order_text);
        mMainButtonActiveOrderImage = getView().findViewById(R.id.order_panel_main_active_order_image);
        // Set button listeners
        mMainButtonConfirmAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmAddressClicked();
            }
        });
        mMainButtonSendOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendOrderClicked();
            }
        });
        mAddDestinationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Left empty so clicks don't pass through the overlay
            }
        });
        mMainButtonAddDestination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm destination
                confirmDestinationClicked();
            }
        });
        mMainButtonCancelDestination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel destination
                cancelDestinationClicked();
            }
        });
        // Set main panel button
        refreshMainButton();
    }

    /**
     * OrderPanelEnableEvent and OrderPanelEnableClickEvent are handled the same way; both only
     * pass their flag to toggleEnablePanel.
     */
    @Subscribe
    public void onEvent(OrderPanelEnableEvent event) {
        toggleEnablePanel(event.enabled);
    }

    @Subscribe
    public void onEvent(OrderPanelEnableClickEvent event) {
        toggleEnablePanel(event.enabled);
    }

    /**
     * The expanded state comes from outside; this fragment only asks for EXPAND or COLLAPSE
     * through OrderPanelToggleEvent and waits for this event before it redraws.
     */
    @Subscribe
    public void onEvent(OrderPanelStateChangeEvent event) {
        setMainPanelButton(event.expanded);
    }

    /**
     * Each of the four send-order response handlers stores one part and then checks whether all
     * parts are in, so the parts may arrive in any order.
     */
    @Subscribe
    public void onEvent(OrderPanelSendOrderMapResponseEvent event) {
        responseFromMapFragment(event);
    }

    @Subscribe
    public void onEvent(OrderPanelSendOrderParametersResponseEvent event) {
        responseFromTabParametersFragment(event);
    }

    @Subscribe
    public void onEvent(OrderPanelSendOrderDestinationsResponseEvent event) {
        responseFromTabDestinationsFragment(event);
    }

    @Subscribe
    public void onEvent(OrderPanelSendOrderDiscountsResponseEvent event) {
        responseFromTabDiscountsFragment(event);
    }

    @Subscribe
    public void onEvent(OrderPanelAddDestinationBeginEvent event) {
        addingDestinationLayout(true);
    }

    @Subscribe
    public void onEvent(OrderPanelActiveOrderEvent event) {
        orderActive(event.isActive);
    }

    /**
     * Both active-order events read the current order from ActiveOrders rather than from the event
     * object.
     */
    @Subscribe
    public void onEvent(OrderActiveUpdateEvent event) {
        orderUpdate();
    }

    @Subscribe
    public void onEvent(OrderActiveStatusChangeEvent event) {
        orderStatusUpdate();
    }

    /**
     * Page 1 is the destinations tab, because init adds the parameters, destinations and discounts
     * tabs in that order; false skips the scroll animation.
     */
    @Subscribe
    public void onEvent(OrderPanelAddDestinationClickedEvent event) {
        mViewPager.setCurrentItem(1, false);
    }

    /**
     * Acts only on a change of state: enabling an enabled panel or disabling a disabled one leaves
     * the views alone and just stores the flag. Enabling fades both confirm buttons from the
     * disabled color to the primary color over 300 ms and bounces the arrows in.
     */
    private void toggleEnablePanel(boolean isEnabled) {
        if (isEnabled && !mPanelEnabled) {
            // Enable animation
            ValueAnimator colorAnimationConfirmAddress = ValueAnimator.ofObject(new ArgbEvaluator(), ContextCompat.getColor(getActivity(), R.color.colorDisabled), ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            colorAnimationConfirmAddress.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    mMainButtonConfirmAddress.setBackgroundColor((Integer) animator.getAnimatedValue());
                }
            });
            colorAnimationConfirmAddress.setDuration(300);
            colorAnimationConfirmAddress.start();
            // Kept so the disable branch can stop this fade partway through.
            mMainButtonConfirmAddressAnimation = colorAnimationConfirmAddress;

            ValueAnimator colorAnimationAddDestination = ValueAnimator.ofObject(new ArgbEvaluator(), ContextCompat.getColor(getActivity(), R.color.colorDisabled), ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            colorAnimationAddDestination.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    mMainButtonAddDestination.setBackgroundColor((Integer) animator.getAnimatedValue());
                }
            });
            colorAnimationAddDestination.setDuration(300);
            colorAnimationAddDestination.start();
            mMainButtonAddDestinationAnimation = colorAnimationAddDestination;

            // Show arrows
            mMainButtonConfirmAddressLeftArrow.setVisibility(View.VISIBLE);
            mMainButtonConfirmAddressRightArrow.setVisibility(View.VISIBLE);
            YoYo.with(Techniques.BounceInLeft)
                    .duration(300)
                    .playOn(mMainButtonConfirmAddressLeftArrow);
            YoYo.with(Techniques.BounceInRight)
                    .duration(300)
                    .playOn(mMainButtonConfirmAddressRightArrow);
        } else if (!isEnabled && mPanelEnabled) {
            // Disable animation
            if (mMainButtonConfirmAddressAnimation != null && mMainButtonConfirmAddressAnimation.isRunning()) {
                mMainButtonConfirmAddressAnimation.cancel();
            }
            if (mMainButtonAddDestinationAnimation != null && mMainButtonAddDestinationAnimation.isRunning()) {
                mMainButtonAddDestinationAnimation.cancel();
            }
            mMainButtonConfirmAddress.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorDisabled, null));
            mMainButtonAddDestination.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.colorDisabled, null));
            // Hide arrows
            mMainButtonConfirmAddressLeftArrow.setVisibility(View.GONE);
            mMainButtonConfirmAddressRightArrow.setVisibility(View.GONE);
        }
        // Stored last, so the checks above compare the requested value against the previous one.
        mPanelEnabled = isEnabled;
    }

    /**
     * The flag is set before refreshMainButton reads it, and pulseButton then runs against the new
     * state.
     */
    private void setMainPanelButton(boolean expanded) {
        mPanelExpanded = expanded;
        refreshMainButton();
        pulseButton();
    }

    /**
     * Chooses visibility from the flags in priority order: the add-destination overlay first, then
     * an active order, then the plain send state. Example: with mAddingDestination false,
     * mActiveOrderExists true and the panel collapsed, only the active-order bar shows, with the
     * collapse icon. During the overlay, send-order stays visible next to it.
     */
    private void refreshMainButton() {
        if (mAddingDestination) {
            // Activate add destination layout
            mMainButtonConfirmAddress.setVisibility(View.GONE);
            mMainButtonSendOrder.setVisibility(View.VISIBLE);
            mMainButtonActiveOrder.setVisibility(View.GONE);
            mAddDestinationView.setVisibility(View.VISIBLE);
        } else {
            // Deactivate add destination layout
            mAddDestinationView.setVisibility(View.GONE);
            // Check if active order exists
            if (mActiveOrderExists) {
                // Do not show the send order buttons
                mMainButtonConfirmAddress.setVisibility(View.GONE);
                mMainButtonSendOrder.setVisibility(View.GONE);
                mMainButtonActiveOrder.setVisibility(View.VISIBLE);
                if (!mPanelExpanded) {
                    // Show collapse button
                    mMainButtonActiveOrderImage.setImageResource(R.drawable.ic_action_collapse_black);
                } else {
                    // Show expand button
                    mMainButtonActiveOrderImage.setImageResource(R.drawable.ic_action_expand_black);
                }
            } else {
                mMainButtonActiveOrder.setVisibility(View.GONE);
                // With no active order, confirm-address and send-order are both shown whether the
                // panel is expanded or not.
                if (!mPanelExpanded) {
                    // Panel is collapsed - Show send order and confirm address buttons
                    mMainButtonSendOrder.setVisibility(View.VISIBLE);
                    mMainButtonConfirmAddress.setVisibility(View.VISIBLE);
                } else {
                    // Panel is expanded - Show confirm address and send order buttons
                    mMainButtonConfirmAddress.setVisibility(View.VISIBLE);
                    mMainButtonSendOrder.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Bounces the send-order text only when that button is the visible next step: the panel is
     * expanded, no order is active and no destination is being added.
     */
    private void pulseButton() {
        if (!mActiveOrderExists && !mAddingDestination && mPanelExpanded) {
            YoYo.with(Techniques.Bounce)
                    .playOn(mMainButtonSendOrderText);
        }
    }

    /**
     * While the panel is disabled, the same tap opens the select-location dialog instead of
     * expanding the panel.
     */
    private void confirmAddressClicked() {
        if (mPanelEnabled) {
            // Expand the panel
            EventBus.getDefault().post(new OrderPanelToggleEvent(OrderPanelToggleEvent.OrderPanelToggleEventType.EXPAND));
        } else {
            selectLocationDialog();
        }
    }

    private void orderActive(boolean active) {
        if (active) {
            mActiveOrderExists = true;
        } else {
            mActiveOrderExists = false;
        }
        // Whatever the value of active, the panel is enabled before the buttons are redrawn.
        toggleEnablePanel(true);
        refreshMainButton();
    }

    /**
     * The order of the checks decides the text. A scheduled order (asleep with a time) shows its
     * time as day.month. hour:minute. waiting_for_customer wins over any eta. customer_in_car with
     * eta 0 or more shows the time to the destination. Any other status with eta 0 or more shows
     * the arrival time. Only after that do new and car_lost show the new-status title. For
     * example, customer_in_car with eta -1 fails every test and clears the text.
     */
    private void orderUpdate() {
        if (ActiveOrders.exist()) {
            Order order = ActiveOrders.getSingleOrder();
            if (order.status.equals("asleep") && order.time != null) {
                mMainButtonActiveOrderText.setText(getActivity().getString(R.string.order_label_scheduled_for) + " " + new SimpleDateFormat("dd.MM. HH:mm").format(order.time.getTime()));
            } else if (order.status.equals("waiting_for_customer")) {
                mMainButtonActiveOrderText.setText(getResources().getString(R.string.order_status_title_waiting_for_customer));
            } else if (order.status.equals("customer_in_car") && order.eta >= 0) {
                mMainButtonActiveOrderText.setText(getActivity().getString(R.string.order_label_destination_reached_in) + " " + order.roundedEta() + " min.");
            } else if (order.eta >= 0) {
                mMainButtonActiveOrderText.setText(getActivity().getString(R.string.order_label_arrival_in) + " " + order.roundedEta() + " min.");
            } else if (order.status.matches("new|car_lost")) {
                mMainButtonActiveOrderText.setText(getResources().getString(R.string.order_status_title_new) + "...");
            } else {
                mMainButtonActiveOrderText.setText(null);
            }
        }
    }

    /**
     * Closes an open add-destination overlay once the order reaches one of the listed statuses,
     * posting a cancelled completion event through cancelDestinationClicked.
     */
    private void orderStatusUpdate() {
        if (ActiveOrders.exist()) {
            Order order = ActiveOrders.getSingleOrder();
            if (mAddingDestination && order.status.matches("customer_in_car|completed|cancelled|lost")) {
                cancelDestinationClicked();
            }
        }
    }

    /**
     * Only posts the request; the actual send begins when all four responses have come back to the
     * handlers above.
     */
    private void sendOrderClicked() {
        EventBus.getDefault().post(new OrderPanelSendOrderRequestEvent());
    }

    private void responseFromMapFragment(OrderPanelSendOrderMapResponseEvent event) {
        mMapResponseEvent = event;
        checkNewOrderResponses();
    }

    private void responseFromTabParametersFragment(OrderPanelSendOrderParametersResponseEvent event) {
        mParametersResponseEvent = event;
        checkNewOrderResponses();
    }

    private void responseFromTabDestinationsFragment(OrderPanelSendOrderDestinationsResponseEvent event) {
        mDestinationsResponseEvent = event;
        checkNewOrderResponses();
    }

    private void responseFromTabDiscountsFragment(OrderPanelSendOrderDiscountsResponseEvent event) {
        mDiscountsResponseEvent = event;
        checkNewOrderResponses();
    }

    /**
     * Starts validation once, when the last missing part arrives. Example: if map, parameters and
     * destinations are already stored, those three calls returned early, and the discounts
     * response fills the last slot and starts validation. The flag blocks a second entry until
     * validation has cleared the slots.
     */
    private void checkNewOrderResponses() {
        if (mMapResponseEvent != null && mParametersResponseEvent != null && mDestinationsResponseEvent != null && mDiscountsResponseEvent != null && !mSendOrderStarted) {
            mSendOrderStarted = true;
            sendOrderValidate();
        }
    }

    /**
     * Empty address or coordinates cancel the send without marking any field. Name and phone
     * errors are shown on the parameters tab, and focus goes to the first of the two that is
     * empty. The stored responses and the started flag are cleared whether or not validation
     * passes, so the next send waits for four fresh responses.
     */
    private void sendOrderValidate() {
        boolean cancel = false;
        boolean focus = false;

        if (mMapResponseEvent.address.isEmpty() || mMapResponseEvent.latitude.isEmpty() || mMapResponseEvent.longitude.isEmpty()) {
            cancel = true;
        }
        if (mParametersResponseEvent.name.isEmpty()) {
            cancel = true;
            // Show error
            mParametersResponseEvent.nameField.setError(getResources().getString(R.string.common_error_field_required));
            // Tab 0 is the parameters tab, where both the name and phone fields live.
            mViewPager.setCurrentItem(0);
            mParametersResponseEvent.nameField.requestFocus();
            focus = true;
        } else {
            mParametersResponseEvent.nameField.setError(null);
        }
        if (mParametersResponseEvent.phone.isEmpty()) {
            cancel = true;
            // Show error
            mParametersResponseEvent.phoneField.setError(getResources().getString(R.string.common_error_field_required));
            // When both fields are empty, focus stays on the name field; the phone field only
            // takes focus when the name was filled in.
            if (!focus) {
                mViewPager.setCurrentItem(0);
                mParametersResponseEvent.phoneField.requestFocus();
            }
        } else {
            mParametersResponseEvent.phoneField.setError(null);
        }
        // Get destinations
        mNewOrderDestinations = mDestinationsResponseEvent.destinations;
        // Get vouchers
        mNewOrderVoucherCodes = mDiscountsResponseEvent.vouchers;
        // Get chosen values
        if (!cancel) {
            // Copied only when validation passes, so a failed attempt leaves the previous order
            // values in place.
            mNewOrderAddress = mMapResponseEvent.address;
            mNewOrderLatitude = mMapResponseEvent.latitude;
            mNewOrderLongitude = mMapResponseEvent.longitude;
            mNewOrderName = mParametersResponseEvent.name;
            mNewOrderPhone = mParametersResponseEvent.phone;
            mNewOrderDateTime = mParametersResponseEvent.dateTime;
            mNewOrderCarType = mParametersResponseEvent.carType;
            mNewOrderNote = mParametersResponseEvent.note;
        }
        // Clear responses
        mMapResponseEvent = null;
        mParametersResponseEvent = null;
        mDestinationsResponseEvent = null;
        mDiscountsResponseEvent = null;
        // Cleared together with the four slots above, so a new send request can start a new round.
        mSendOrderStarted = false;
        if (!cancel) {
            // The name and phone go to preferences under default_name and default_phone whenever
            // validation passes, whatever sendOrder or the server does next.
            sendOrder();
            // Save values to preferences
            SharedPreferences.Editor prefsEditor = User.mPrefs.edit();
            prefsEditor.putString("default_name", mNewOrderName);
            prefsEditor.putString("default_phone", mNewOrderPhone);
            prefsEditor.apply();
        }
    }

    /**
     * Sends nothing until ActiveOrders.checked is true. Then the destinations and vouchers are
     * encoded as JSON strings, and every order field is sent as a pair in a PUT to the order
     * endpoint. The loading indicator is shown before the call and hidden on every outcome except
     * success.
     */
    private void sendOrder() {
        // Check if active orders were checked
        if (ActiveOrders.checked) {
            // Encode destinations as JSON
            String jsonDestinations = RestClient.jsonEncodeDestinations(mNewOrderDestinations);
            // Encode vouchers as JSON
            String jsonVouchers = RestClient.jsonEncodeStringArray(mNewOrderVoucherCodes);
            // Create order
            Utils.toggleLoading(getActivity());
            RestClient.instance.apiCall(Request.Method.PUT, "order", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject data) {
                    // processResult runs first on every reply, before the success, blocked and
                    // fallback branches.
                    RestClient.processResult(getActivity(), data);
                    if (data.optBoolean("success")) {
                        // Add order to active order list
                        Order order = new Order();
                        order.id = data.optInt("order_id");
                        // A timed order starts as asleep and an immediate one as new; orderUpdate
                        // shows these two statuses as scheduled and as new.
                        order.status = data.optBoolean("timed") ? "asleep" : "new";
                        // Loading is not hidden on success; the new order carries this flag
                        // instead.
                        order.onCreateLoadingDismiss = true;
                        ActiveOrders.arrayList.add(order);
                        // Notify other fragments
                        EventBus.getDefault().post(new OrderActiveCreatedEvent());
                        // Collapse order panel
                        EventBus.getDefault().post(new OrderPanelToggleEvent(OrderPanelToggleEvent.OrderPanelToggleEventType.COLLAPSE));
                    } else if (data.optBoolean("blocked")) {
                        // User is blocked - Unblock steps
                        Utils.toggleLoading(null);
                        // A missing blocked_text gives "", since it goes straight into Html.fromHtml
                        // in the unblock dialog.
                        String blockedText = data.optString("blocked_text");
                        unblockEnterPhone(blockedText);
                    } else {
                        Utils.toggleLoading(null);
                        // The generic toast appears only when the reply asks for no dialog, toast
                        // or logout of its own.
                        if (!data.optBoolean("show_dialog") && !data.optBoolean("show_toast") && !data.optBoolean("logout")) {
                            // General error message
                            Toast.makeText(getContext(), getResources().getString(R.string.order_error_unable_to_create_order), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                // A network failure hides the loading indicator and posts NoConnectionEvent; the
                // panel is not collapsed and the order fields keep their values.
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Hide loading
                    Utils.toggleLoading(null);
                    // Notify that connection doesn't work
                    EventBus.getDefault().post(new NoConnectionEvent());
                }
            }, new Pair<>("name", mNewOrderName), new Pair<>("phone", mNewOrderPhone), new Pair<>("time", mNewOrderDateTime), new Pair<>("latitude", mNewOrderLatitude), new Pair<>("longitude", mNewOrderLongitude), new Pair<>("address", mNewOrderAddress), new Pair<>("note", mNewOrderNote), new Pair<>("car_type", mNewOrderCarType), new Pair<>("destinations", jsonDestinations), new Pair<>("vouchers", jsonVouchers));
        } else {
            // Validation has already cleared the stored responses by this point, so nothing is
            // retried and the user has to press send again.
            Log.d("DEBUG", "unable to create new order - active orders not checked!");
        }
    }

    /**
     * Shows the blocked reason as HTML above a phone field prefilled from the order being sent. A
     * non-empty number goes in a PUT to unblock_token, and success leads on to the PIN dialog.
     * Back and outside taps cannot dismiss the dialog; only its buttons can.
     */
    private void unblockEnterPhone(String alertText) {
        Spanned spanned;
        // The two-argument form with a mode flag exists from API 24 (N); older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(alertText, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(alertText);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_order_unblock_phone, null));
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // Hands the shown dialog to any subscribers of OrderPanelAddDialogEvent.
        EventBus.getDefault().post(new OrderPanelAddDialogEvent(dialog));
        // Set text
        TextView message = dialog.findViewById(R.id.message);
        // Views are looked up after show(), because an AlertDialog built with setView only
        // installs that layout when it is shown.
        message.setText(spanned);
        final EditText phone = dialog.findViewById(R.id.phone);
        phone.setText(mNewOrderPhone);
        // Confirm button
        Button positiveButton = dialog.findViewById(R.id.positive_button);
        // Cancel button
        Button negativeButton = dialog.findViewById(R.id.negative_button);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Send phone number, dismiss dialog on success
                if (!phone.getText().toString().isEmpty()) {
                    // Send request for unblock PIN code
                    Utils.toggleLoading(getActivity());
                    RestClient.instance.apiCall(Request.Method.PUT, "unblock_token", new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject data) {
                            RestClient.processResult(getActivity(), data);
                            Utils.toggleLoading(null);
                            // On any reply without success, the phone dialog stays open for
                            // another try.
                            if (data.optBoolean("success")) {
                                dialog.dismiss();
                                // Display dialog for entering PIN
                                String blockedText = data.optString("blocked_text", null);
                                unblockEnterPIN(blockedText);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Hide loading
                            Utils.toggleLoading(null);
                            // Notify that connection doesn't work
                            EventBus.getDefault().post(new NoConnectionEvent());
                        }
                    }, new Pair<>("phone", phone.getText().toString()));
                } else {
                    // Display error
                    phone.setError(getResources().getString(R.string.common_error_field_required));
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Cancelling closes the dialog and collapses the panel, leaving the blocked order
                // unsent.
                EventBus.getDefault().post(new OrderPanelToggleEvent(OrderPanelToggleEvent.OrderPanelToggleEventType.COLLAPSE));
            }
        });
    }

    /**
     * Second unblock step. Like the phone dialog, it can only be closed with its buttons, and an
     * empty PIN only marks the field with an error.
     */
    private void unblockEnterPIN(String alertText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_order_unblock_pin, null));
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        EventBus.getDefault().post(new OrderPanelAddDialogEvent(dialog));
        // Set text
        TextView message = dialog.findViewById(R.id.message);
        // Set as plain text, unlike the HTML message in the phone step.
        message.setText(alertText);
        // PIN code field
        final EditText pinCode = dialog.findViewById(R.id.pin_code);
        Button confirmButton = dialog.findViewById(R.id.positive_button);
        Button cancelButton = dialog.findViewById(R.id.negative_button);
        // Confirm button
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Send PIN code, dismiss dialog and resend order on success
                if (!pinCode.getText().toString().isEmpty()) {
                    // Send request for unblocking of customer
                    Utils.toggleLoading(getActivity());
                    // The same endpoint is called with POST instead of PUT, and with the code rather
                    // than the phone. On success the whole send flow restarts through
                    // sendOrderClicked, which collects fresh responses.
                    RestClient.instance.apiCall(Request.Method.POST, "unblock_token", new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject data) {
                            RestClient.processResult(getActivity(), data);
                            Utils.toggleLoading(null);
                            if (data.optBoolean("success")) {
                                dialog.dismiss();
                                // Send order again
                                sendOrderClicked();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Hide loading
                            Utils.toggleLoading(null);
                            // Notify that connection doesn't work
                            EventBus.getDefault().post(new NoConnectionEvent());
                        }
                    }, new Pair<>("code", pinCode.getText().toString()));
                } else {
                    // Display error
                    pinCode.setError(getResources().getString(R.string.common_error_field_required));
                }
            }
        });
        // Cancel button
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Same exit as the phone step: the dialog closes and the panel collapses without
                // resending.
                EventBus.getDefault().post(new OrderPanelToggleEvent(OrderPanelToggleEvent.OrderPanelToggleEventType.COLLAPSE));
            }
        });
    }

    /**
     * Only a notice. Unlike the unblock dialogs it stays cancelable, and its single button just
     * dismisses it. It appears when either confirm button is tapped while the panel is disabled.
     */
    private void selectLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_default, null));
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        EventBus.getDefault().post(new OrderPanelAddDialogEvent(dialog));
        // Set text
        TextView message = dialog.findViewById(R.id.message);
        message.setText(getResources().getString(R.string.order_dialog_select_location_on_the_map));
        final EditText pinCode = dialog.findViewById(R.id.pin_code);
        // Confirm button
        Button positiveButton = dialog.findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Called with true on OrderPanelAddDestinationBeginEvent; the overlay then replaces the
     * confirm-address and active-order buttons.
     */
    private void addingDestinationLayout(boolean adding) {
        mAddingDestination = adding;
        refreshMainButton();
    }

    /**
     * Completion with true is posted only when the panel is enabled; otherwise the overlay stays
     * open and the location dialog appears.
     */
    private void confirmDestinationClicked() {
        if (mPanelEnabled) {
            // Hide overlay layer
            mAddingDestination = false;
            // Refresh main buttons
            refreshMainButton();
            // Add destination to list
            EventBus.getDefault().post(new OrderPanelAddDestinationCompleteEvent(true));
        } else {
            selectLocationDialog();
        }
    }

    /**
     * Also called from orderStatusUpdate, so the overlay can close without a tap; either way
     * completion is posted with false.
     */
    private void cancelDestinationClicked() {
        // Hide overlay layer
        mAddingDestination = false;
        // Refresh main buttons
        refreshMainButton();
        // Notify that adding destination was cancelled
        EventBus.getDefault().post(new OrderPanelAddDestinationCompleteEvent(false));
    }
}
