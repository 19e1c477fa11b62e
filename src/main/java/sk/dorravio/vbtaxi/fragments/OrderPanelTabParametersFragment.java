package sk.dorravio.vbtaxi.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;

import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.data.ActiveOrders;
import sk.dorravio.vbtaxi.data.CarTypes;
import sk.dorravio.vbtaxi.data.Order;
import sk.dorravio.vbtaxi.data.Settings;
import sk.dorravio.vbtaxi.data.User;
import sk.dorravio.vbtaxi.events.CallDispatchEvent;
import sk.dorravio.vbtaxi.events.OrderActiveCancelEvent;
import sk.dorravio.vbtaxi.events.OrderActiveStatusChangeEvent;
import sk.dorravio.vbtaxi.events.OrderActiveUpdateEvent;
import sk.dorravio.vbtaxi.events.OrderPanelActiveOrderEvent;
import sk.dorravio.vbtaxi.events.OrderPanelAddDialogEvent;
import sk.dorravio.vbtaxi.events.OrderPanelAddressChangeEvent;
import sk.dorravio.vbtaxi.events.OrderPanelCarTypeEvent;
import sk.dorravio.vbtaxi.events.OrderPanelSendOrderParametersResponseEvent;
import sk.dorravio.vbtaxi.events.OrderPanelSendOrderRequestEvent;
import sk.dorravio.vbtaxi.events.OrderPanelToggleAddressEvent;
import sk.dorravio.vbtaxi.events.OrderPanelToggleEvent;

public class OrderPanelTabParametersFragment extends Fragment {
    private TextInputEditText mAddressPickField;
    private TextInputEditText mTimeField;
    private TextInputEditText mNameField;
    private TextInputEditText mPhoneField;
    private TextInputEditText mCarTypeField;
    private TextInputEditText mNoteField;
    private TextInputLayout mCarTypeLayout;
    private LinearLayout mActiveHideLayout1;
    private LinearLayout mActiveHideLayout2;
    private Button mCallDriverButton;
    private Button mCallDispatchButton;
    private Button mCancelOrderButton;

    /**
     * Null stands for "as soon as possible"; otherwise it holds "yyyy-MM-dd HH:mm:ss", and it is
     * sent as-is when the activity asks for the order parameters.
     */
    private String mDateTime = null;
    /**
     * Type code of the chosen car; the default type uses an empty string rather than null.
     */
    private String mCarType = null;

    /**
     * Mirrors the last OrderPanelActiveOrderEvent and gates the address, time, car type and cancel
     * actions so they do nothing while an order is live.
     */
    private boolean mActiveOrderExists = false;

    public OrderPanelTabParametersFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_panel_parameters, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // init all fields
        init();
    }

    @Override
    public void onStart() {
        // Registering in onStart and unregistering in onStop means events posted while the
        // fragment is stopped are not received and the panel is not updated for them.
        super.onStart();

        // register event bus
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // unregister event bus
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    // init all fields
    private void init() {
        // get address pick edit text view
        mAddressPickField = getView().findViewById(R.id.order_panel_address_pick_field);

        // get time edit text view
        mTimeField = getView().findViewById(R.id.order_panel_time_field);

        // get name edit text view
        mNameField = getView().findViewById(R.id.order_panel_name_field);

        // get phone number edit text view
        mPhoneField = getView().findViewById(R.id.order_panel_phone_field);

        // get car type edit text view
        mCarTypeField = getView().findViewById(R.id.order_panel_car_type_field);

        // get note edit text view
        mNoteField = getView().findViewById(R.id.order_panel_note_field);

        // get car type edit text header
        mCarTypeLayout = getView().findViewById(R.id.order_panel_car_type_layout);

        // get layout containers which contain fields that will be hidden
        // if order is active
        mActiveHideLayout1 = getView().findViewById(R.id.order_panel_hide_layout_1);
        mActiveHideLayout2 = getView().findViewById(R.id.order_panel_hide_layout_2);

        // get buttons
        mCallDriverButton = getView().findViewById(R.id.order_panel_button_call_driver);
        mCallDispatchButton = getView().findViewById(R.id.order_panel_button_call_dispatch);
        mCancelOrderButton = getView().findViewById(R.id.order_panel_button_cancel_order);

        // init listeners
        mAddressPickField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addressPickClicked();
            }
        });
        mAddressPickField.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                addressPickClicked();
                // Returning false leaves the long click unconsumed, so the field's default
                // long-press handling still runs after the address picker is requested.
                return false;
            }
        });
        mTimeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePickClicked();
            }
        });
        mTimeField.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                timePickClicked();
                return false;
            }
        });
        mCarTypeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                carTypeClicked();
            }
        });
        mCarTypeField.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                carTypeClicked();
                return false;
            }
        });

        // init buttons
        mCallDriverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callDriverClicked();
            }
        });
        mCallDispatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callDispatchClicked();
            }
        });
        mCancelOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelOrderClicked();
            }
        });

        // set default car type
        setCarType(null);

        // time will be asap by default
        setTimeToAsap();

        // automatically fill in name and phone number fields
        setDefaultValues();
    }

    @Subscribe
    public void onOrderPanelAddressChange(OrderPanelAddressChangeEvent event) {
        // update pick up address if address change request came from activity
        setPickAddress(event.address);
    }

    @Subscribe
    public void onOrderPanelCarTypeEvent(OrderPanelCarTypeEvent event) {
        // update car type if car type change request came from activity
        setCarType(event.carTypeAndLabel);
    }

    /**
     * Replies with the current field values and the three editable fields themselves, so the
     * receiver can read the values or act on those views.
     */
    @Subscribe
    public void onOrderPanelSendOrderRequestEvent(OrderPanelSendOrderRequestEvent event) {
        // submit order parameters
        EventBus.getDefault().post(new OrderPanelSendOrderParametersResponseEvent(
                mNameField.getText().toString(),
                mPhoneField.getText().toString(),
                mDateTime,
                mCarType,
                mNoteField.getText().toString(),
                mNameField,
                mPhoneField,
                mNoteField));
    }

    @Subscribe
    public void onOrderPanelActiveOrderEvent(OrderPanelActiveOrderEvent event) {
        // toggle orderActive mode
        orderActive(event.isActive);
    }

    @Subscribe
    public void onOrderActiveUpdateEvent(OrderActiveUpdateEvent event) {
        // refresh active order data
        orderUpdate();
    }

    /**
     * Only the new status is used; the old one is passed on but ignored.
     */
    @Subscribe
    public void onEvent(OrderActiveStatusChangeEvent event) {
        // toggle call driver button and cancel button
        // depending on order status
        orderStatusUpdate(event.oldStatus, event.newStatus);
    }

    @Subscribe
    public void onEvent(CallDispatchEvent event) {
        // call dispatch request came from elsewhere
        // call dispatch
        callDispatchClicked();
    }

    // set pick up address
    private void setPickAddress(String address) {
        mAddressPickField.setText(address);
    }
    
    // toggle order active mode
    private void orderActive(boolean active) {
        // hide some fields and show call buttons if order is active

        // if order is active
        if(active) {
            // hide concurrent fields
            mActiveHideLayout1.setVisibility(View.GONE);
            mActiveHideLayout2.setVisibility(View.GONE);

            // disable
            mAddressPickField.setEnabled(false);
            mTimeField.setEnabled(false);
            mCarTypeField.setEnabled(false);
            mCarTypeLayout.setHint(getActivity().getResources().getString(R.string.order_hint_vehicle_active));

            // show buttons
            mCallDriverButton.setVisibility(View.VISIBLE);
            mCallDispatchButton.setVisibility(View.VISIBLE);
        } else {
            // show concurrent fields
            mActiveHideLayout1.setVisibility(View.VISIBLE);
            mActiveHideLayout2.setVisibility(View.VISIBLE);

            // enable
            mAddressPickField.setEnabled(true);
            mTimeField.setEnabled(true);
            mCarTypeField.setEnabled(true);
            mCarTypeLayout.setHint(getActivity().getResources().getString(R.string.order_hint_vehicle));

            // hide call buttons, show cancel button
            mCallDriverButton.setVisibility(View.GONE);
            mCallDispatchButton.setVisibility(View.GONE);
            // The cancel button is only made visible here; while an order is active its visibility
            // is driven by orderStatusUpdate.
            mCancelOrderButton.setVisibility(View.VISIBLE);

            // clear out fields
            resetFields();
        }
        // save current state of active order
        mActiveOrderExists = active;
    }
    
    /**
     * Does nothing when no active order exists; otherwise shows the single active order's address,
     * time and assigned car in the disabled fields.
     */
    private void orderUpdate() {
        if(ActiveOrders.exist()) {
            Order order = ActiveOrders.getSingleOrder();

            // get time label
            String time;
            if(order.time != null) {
                time = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(order.time.getTime());
            } else {
                time = getActivity().getResources().getString(R.string.order_label_time_empty);
            }

            // show pick up address
            mAddressPickField.setText(order.pickUp.name);

            // show time
            mTimeField.setText(time);

            // show car info
            String carInfo;

            if(
                    order.carNumber != null
                    && order.carLabel != null
            ) {
                carInfo = order.carNumber + " - " + order.carLabel;
            } else {
                // Without both car number and label, the text depends on whether the order is
                // "asleep"; any other status shows the empty-vehicle label.
                carInfo = getActivity().getResources().getString(order.status.equals("asleep") ?
                        R.string.order_label_vehicle_asleep :
                        R.string.order_label_vehicle_empty);
            }

            mCarTypeField.setText(carInfo);
        }
    }
    
    /**
     * The driver can be called only while the order is waiting for or heading to the customer, and
     * cancellation is hidden once the customer is aboard or the order has ended. Any status not
     * listed keeps the cancel button visible.
     */
    private void orderStatusUpdate(String oldStatus, String newStatus) {
        if(ActiveOrders.exist()) {
            // toggle call driver button
            if(newStatus.matches("pending|waiting_for_car_to_be_available|approaching_customer|waiting_for_customer")) {
                mCallDriverButton.setVisibility(View.VISIBLE);
            } else {
                mCallDriverButton.setVisibility(View.GONE);
            }
            
            // toggle cancel button
            if(newStatus.matches("customer_in_car|completed|cancelled|lost")) {
                mCancelOrderButton.setVisibility(View.GONE);
            } else {
                mCancelOrderButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * If the car type list is empty, the previously chosen car type stays as it is.
     */
    private void resetFields() {
        setTimeToAsap();

        // setup default car type
        if(!CarTypes.list.isEmpty()) {
            setCarType(CarTypes.list.get(0));
        }

        // automatically fill in name and phone number fields
        setDefaultValues();
    }

    // fill name and phone fields with default values
    // from login info or from settings
    private void setDefaultValues() {
        // set name, if name wasn't filled in by user
        if(mNameField.getText().toString().isEmpty()) {
            // get user's name
            String name;
            if(User.isLogged()) {
                // from login info
                name = User.name;
            } else {
                // from settings
                name = User.mPrefs.getString("default_name", null);
            }

            // if name was found
            if(name != null) {
                // autofill it
                mNameField.setText(name);
            }
        }

        // set phone number from settings, if phone number wasn't filled in by user
        if(mPhoneField.getText().toString().isEmpty()) {
            // user's phone number only comes from settings
            String phone = User.mPrefs.getString("default_phone", null);

            // if phone number was found
            if(phone != null) {
                // autofill it
                mPhoneField.setText(phone);
            }
        }
    }

    // customer clicked on "pick address"
    // OrderActivity shall respond to that
    private void addressPickClicked() {
        // only fire up this event if order is not active
        if(!mActiveOrderExists) {
            // fire up a collapse request to activity
            EventBus.getDefault().post(new OrderPanelToggleEvent(OrderPanelToggleEvent.OrderPanelToggleEventType.COLLAPSE));

            // fire up a pick up address request to activity
            EventBus.getDefault().post(new OrderPanelToggleAddressEvent(
                    OrderPanelToggleAddressEvent.OrderPanelToggleAddressEventType.DOWN, true));
        }
    }

    // customer clicked on "pick time"
    // show date picking dialog
    private void timePickClicked() {
        // only allow time picking when there's no active order
        if(!mActiveOrderExists) {
            // prepare view of date picking dialog
            LayoutInflater inflater = getActivity().getLayoutInflater();
            @SuppressLint("InflateParams") final View dialogLayout = inflater.inflate(R.layout.dialog_order_datepicker, null);

            // prepare dialog
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setView(dialogLayout);
            final AlertDialog dialog = dialogBuilder.create();

            // set transparent background
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // show dialog
            dialog.show();

            // add dialog to dialog container
            EventBus.getDefault().post(new OrderPanelAddDialogEvent(dialog));

            // get dialogs components
            final DatePicker datePicker = dialogLayout.findViewById(R.id.order_datepicker);
            Button asapButton = dialogLayout.findViewById(R.id.order_datepicker_button_asap);
            Button confirmButton = dialogLayout.findViewById(R.id.order_datepicker_button_continue);

            // init dialogs components
            // asap
            asapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    setTimeToAsap();
                }
            });
            // confirm
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // prepare year, month & day data
                    int year = datePicker.getYear();
                    // DatePicker months are zero-based, so one is added here; January arrives in
                    // continueTimePick as 1 and is formatted as "01".
                    int month = datePicker.getMonth() + 1;
                    int day = datePicker.getDayOfMonth();

                    // call second dialog
                    continueTimePick(year, month, day);

                    // close current one
                    dialog.dismiss();
                }
            });
        }
    }

    // continuing of time picking dialog
    private void continueTimePick(final int year, final int month, final int day) {
        // prepare view of time picking dialog
        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams") final View dialogLayout = inflater.inflate(R.layout.dialog_order_timepicker, null);

        // prepare dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogLayout);
        final AlertDialog dialog = dialogBuilder.create();

        // set transparent background
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // show dialog
        dialog.show();

        // add dialog to dialog container
        EventBus.getDefault().post(new OrderPanelAddDialogEvent(dialog));

        // get dialogs components
        final TimePicker timePicker = dialogLayout.findViewById(R.id.order_timepicker);
        Button asapButton = dialogLayout.findViewById(R.id.order_timepicker_button_asap);
        // Each confirm or asap tap closes this dialog; a rejected past time leaves it open so the
        // user can pick again.
        Button confirmButton = dialogLayout.findViewById(R.id.order_timepicker_button_confirm);
        TextView dateTextView = dialogLayout.findViewById(R.id.order_timepicker_date_text);

        // init dialogs components
        // time picker
        timePicker.setIs24HourView(true);
        // date string
        String date = String.format("%02d", day) + "." + String.format("%02d", month) + "." + String.valueOf(year);
        dateTextView.setText(date);
        // asap
        asapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setTimeToAsap();
            }
        });
        // confirm
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // prepare date string
                boolean continueWithInput;
                String previousDateTime = mDateTime;
                // mDateTime is built as "yyyy-MM-dd HH:mm:ss", the same pattern the check below
                // parses with; for 5 March 2024 at 9:07 it becomes "2024-03-05 09:07:00". A null
                // mDateTime means as soon as possible.
                mDateTime = String.valueOf(year)
                        + "-" + String.format("%02d", month)
                        + "-" + String.format("%02d", day);

                // prepare view date string
                String viewDateTime = String.format("%02d", day)
                        + "." + String.format("%02d", month)
                        + "." + String.valueOf(year);

                // prepare time
                int hour;
                int minute;

                // getHour and getMinute exist only from API 23; older devices fall back to the
                // deprecated getCurrentHour and getCurrentMinute, which return the same 24-hour
                // values.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    hour = timePicker.getHour();
                    minute = timePicker.getMinute();
                } else {
                    hour = timePicker.getCurrentHour();
                    minute = timePicker.getCurrentMinute();
                }

                // insert time into date string
                mDateTime += " " + String.format("%02d", hour)
                        + ":" + String.format("%02d", minute)
                        + ":00";

                // insert time into view date string
                viewDateTime += " " + String.format("%02d", hour)
                        + ":" + String.format("%02d", minute);

                // check if that date is not in the past
                long postTimestamp;
                long currentTimestamp;
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    // The picked date and time are parsed back in the device's default time zone
                    // and compared in whole seconds; the order is accepted only if it lies
                    // strictly after now, so a time equal to the current second is rejected.
                    postTimestamp = (simpleDateFormat.parse(mDateTime).getTime()) / 1000;
                    currentTimestamp = (System.currentTimeMillis()) / 1000;
                    if(currentTimestamp < postTimestamp) {
                        // isn't
                        // show time that is allowed
                        mTimeField.setText(viewDateTime);

                        // close dialog
                        continueWithInput = true;
                    } else {
                        // is -- warn user and don't continue
                        Toast.makeText(getActivity().getBaseContext(),
                                getActivity().getResources().getString(R.string.order_error_time_must_be_in_the_future),
                                Toast.LENGTH_SHORT).show();
                        mDateTime = previousDateTime;
                        continueWithInput = false;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    continueWithInput = true;
                }

                // if result is positive
                // close current dialog
                if(continueWithInput) {
                    dialog.dismiss();
                }
            }
        });
    }

    // assign asap time to order parameter
    private void setTimeToAsap() {
        mDateTime = null;
        mTimeField.setText(R.string.order_time_asap);
    }

    // customer clicked on "car type"
    // show dialog to pick car type
    private void carTypeClicked() {
        // only display if there is no active order
        // and car types exist
        if(
                !mActiveOrderExists
                && CarTypes.list.size() > 0
                ) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            @SuppressLint("InflateParams") final View dialogLayout = inflater.inflate(R.layout.dialog_order_car_type, null);

            // prepare dialog
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setView(dialogLayout);
            final AlertDialog dialog = dialogBuilder.create();

            // set transparent background
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // show dialog
            dialog.show();

            // add dialog to dialog container
            EventBus.getDefault().post(new OrderPanelAddDialogEvent(dialog));

            // get container for car option buttons
            LinearLayout layout = dialogLayout.findViewById(R.id.car_options);

            // insert button for each car option
            for (int i = 0; i < CarTypes.list.size(); i++) {
                // get car option
                final CarTypes.CarTypeAndLabel carTypeAndLabel = CarTypes.list.get(i);

                // create button for it
                Button button = (Button) inflater.inflate(R.layout.button_car_type, layout, false);

                // set button text
                button.setText(carTypeAndLabel.label);

                // insert button at the end
                layout.addView(button);

                // set button onClickListener
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // confirm all changes
                        setCarType(carTypeAndLabel);

                        // close dialog
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    // assign car type to label and variable
    private void setCarType(@Nullable CarTypes.CarTypeAndLabel carType) {
        // carType was null, set standard
        if(carType == null) {
            setCarType(new CarTypes.CarTypeAndLabel(
                    "",
                    getResources().getString(R.string.order_car_type_default)));
        } else {
            // carType wasn't null, marshall data
            mCarType = carType.type;
            mCarTypeField.setText(carType.label);
        }
    }

    // customer clicked on "cancel order"
    // show message dialog for confirmation
    private void cancelOrderClicked() {
        // check if
        // - order is active
        // - active order still exists
        if(mActiveOrderExists && ActiveOrders.exist()) {
            // get text
            String penaltyText = "";
            Order order = ActiveOrders.getSingleOrder();

            // warn customer that he might incur penalty
            // if driver is approaching or already waiting
            if(order.status.matches("approaching_customer|waiting_for_customer")) {
                penaltyText = " " + getResources().getString(R.string.order_dialog_text_cancel_order_penalty);
            }

            // create dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // prepare view for dialog
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_order_cancel, null);
            builder.setView(dialogView);
            // The confirmation cannot be closed with back or an outside tap, so the user has to
            // choose one of the two buttons.
            builder.setCancelable(false);

            // create dialog
            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);

            // set transparent background
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // show dialog
            dialog.show();

            // add dialog to dialog container
            EventBus.getDefault().post(new OrderPanelAddDialogEvent(dialog));

            // set text
            TextView messageView = dialog.findViewById(R.id.message);
            messageView.setText(getResources().getString(R.string.order_dialog_text_cancel_order) + penaltyText);

            // init buttons
            Button positiveButton = dialog.findViewById(R.id.positive_button);
            Button negativeButton = dialog.findViewById(R.id.negative_button);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // close dialog
                    dialog.dismiss();

                    // close order panel too
                    EventBus.getDefault().post(new OrderPanelToggleEvent(OrderPanelToggleEvent.OrderPanelToggleEventType.COLLAPSE));

                    // get order
                    Order order = ActiveOrders.getSingleOrder();

                    // init order cancellation request
                    EventBus.getDefault().post(new OrderActiveCancelEvent(order));
                }
            });
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // close dialog
                    dialog.dismiss();
                }
            });
        } else {
            // no active order
            // close order panel
            EventBus.getDefault().post(new OrderPanelToggleEvent(OrderPanelToggleEvent.OrderPanelToggleEventType.COLLAPSE));
        }
    }
    
    // customer clicked on "call driver"
    // show message dialog for confirmation
    private void callDriverClicked() {
        
        // Without an active order there is no driver number, so nothing is shown.
        if(ActiveOrders.exist()) {
            // get active order
            final Order order = ActiveOrders.getSingleOrder();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // prepare view for dialog
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_phone_call, null);
            builder.setView(dialogView);

            // create dialog
            final AlertDialog dialog = builder.create();

            // set transparent background
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // show dialog
            dialog.show();

            // add dialog to dialog container
            EventBus.getDefault().post(new OrderPanelAddDialogEvent(dialog));

            // set text
            TextView titleView = dialog.findViewById(R.id.title);
            TextView messageView = dialog.findViewById(R.id.message);
            titleView.setText(getResources().getString(R.string.order_dialog_call_driver_title));
            messageView.setText(getResources().getString(R.string.order_dialog_call_driver_text));

            // init buttons
            Button positiveButton = dialog.findViewById(R.id.positive_button);
            Button negativeButton = dialog.findViewById(R.id.negative_button);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // close dialog
                    dialog.dismiss();

                    // call driver
                    OrderPanelTabParametersFragmentPermissionsDispatcher.callPhoneWithPermissionCheck(
                            OrderPanelTabParametersFragment.this, order.carPhone);
                }
            });
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // close dialog
                    dialog.dismiss();
                }
            });
        }
    }
    
    // customer clicked on "call dispatch"
    // show message dialog for confirmation
    private void callDispatchClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // prepare view for dialog
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_phone_call, null);
        builder.setView(dialogView);

        // create dialog
        final AlertDialog dialog = builder.create();

        // set transparent background
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // show dialog
        dialog.show();

        // add dialog to dialog container
        EventBus.getDefault().post(new OrderPanelAddDialogEvent(dialog));

        // set text
        TextView titleView = dialog.findViewById(R.id.title);
        TextView messageView = dialog.findViewById(R.id.message);
        titleView.setText(getResources().getString(R.string.order_dialog_call_dispatch_title));
        messageView.setText(getResources().getString(R.string.order_dialog_call_dispatch_text));

        // init buttons
        Button positiveButton = dialog.findViewById(R.id.positive_button);
        Button negativeButton = dialog.findViewById(R.id.negative_button);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // close dialog
                dialog.dismiss();

                // call dispatch
                OrderPanelTabParametersFragmentPermissionsDispatcher.callPhoneWithPermissionCheck(
                        OrderPanelTabParametersFragment.this, Settings.phoneDispatch());
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // close dialog
                dialog.dismiss();
            }
        });
    }

    // receive result of call permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The result must be passed to the generated dispatcher, or callPhone never runs after the
        // user grants the permission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // forward result to permission dispatcher
        OrderPanelTabParametersFragmentPermissionsDispatcher.onRequestPermissionsResult(
                OrderPanelTabParametersFragment.this, requestCode, grantResults);
    }

    // if permission check passed, or after it
    // initiate call
    @NeedsPermission(Manifest.permission.CALL_PHONE)
    void callPhone(String number) {
        // create intent to call
        Intent callIntent = new Intent(Intent.ACTION_CALL);

        // attach to it phone number
        callIntent.setData(Uri.parse("tel:" + number));

        // call
        startActivity(callIntent);
    }

    // show rationale for CALL_PHONE permission
    @OnShowRationale(Manifest.permission.CALL_PHONE)
    void showRationaleForCall(final PermissionRequest request) {
        // proceed with request
        request.proceed();
    }

    // called if user denied CALL_PHONE permission
    @OnPermissionDenied(Manifest.permission.CALL_PHONE)
    void onCallDenied() {
    }

    // called if user denied CALL_PHONE permission
    // and chose not to be asked again
    @OnNeverAskAgain(Manifest.permission.CALL_PHONE)
    void onCallNeverAskAgain() {
    }
}
