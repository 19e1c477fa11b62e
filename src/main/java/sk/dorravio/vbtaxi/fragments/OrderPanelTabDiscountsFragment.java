/*
 * Shows the discounts tab of the order panel: a banner with the undercharge percentage and a list
 * of voucher codes that can be swiped away. It listens on the default EventBus between onStart and
 * onStop. When the order becomes inactive it hides the banner and empties the list. It refreshes
 * both from order data changes and answers send-order requests by posting the codes currently in
 * the list. New codes are typed into a dialog, checked against the list ignoring case, then sent
 * with PUT to the "voucher" endpoint. A swipe removes an item locally and sends DELETE, putting it
 * back if the server replies with failure.
 */
package sk.dorravio.vbtaxi.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.thesurix.gesturerecycler.DefaultItemClickListener;
import com.thesurix.gesturerecycler.GestureAdapter;
import com.thesurix.gesturerecycler.GestureManager;
import com.thesurix.gesturerecycler.RecyclerItemTouchListener;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.activities.DiscountsActivity;
import sk.dorravio.vbtaxi.adapters.VouchersAdapter;
import sk.dorravio.vbtaxi.data.ActiveOrders;
import sk.dorravio.vbtaxi.data.Order;
import sk.dorravio.vbtaxi.data.Voucher;
import sk.dorravio.vbtaxi.events.OrderActiveDataChangeEvent;
import sk.dorravio.vbtaxi.events.OrderPanelActiveOrderEvent;
import sk.dorravio.vbtaxi.events.OrderPanelSendOrderDiscountsResponseEvent;
import sk.dorravio.vbtaxi.events.OrderPanelSendOrderRequestEvent;
import sk.dorravio.vbtaxi.utils.RestClient;
import sk.dorravio.vbtaxi.utils.Utils;

public class OrderPanelTabDiscountsFragment extends Fragment {

    /**
     * Banner container: visible only while an order is active, with the success color behind it
     * when an undercharge value is present.
     */
    private LinearLayout mUnderchargeView;
    private TextView mUnderchargeDiscountText;
    private Button mDiscountsInfoButton;

    private FloatingActionButton mAddVoucherButton;
    /**
     * The adapter's data is the single record of the vouchers, read both for the duplicate check
     * in the add dialog and for the codes posted with a send-order request.
     */
    private VouchersAdapter mVouchersAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_panel_discounts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means handlers run only while the fragment
        // is started, after onViewCreated has bound the view fields they use.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Relies on getView(), so it must run only once the view exists; onViewCreated calls it.
     */
    private void init() {
        mUnderchargeView = getView().findViewById(R.id.order_panel_undercharge);
        mUnderchargeDiscountText = getView().findViewById(R.id.order_panel_undercharge_discount_text);
        mDiscountsInfoButton = getView().findViewById(R.id.order_panel_discounts_button);

        mAddVoucherButton = getView().findViewById(R.id.order_panel_vouchers_add_button);
        mAddVoucherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addVoucherClicked();
            }
        });

        mDiscountsInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                discountsInfoClicked();
            }
        });

        TextView discountsDisclaimer = getView().findViewById(R.id.order_panel_discounts_disclaimer);
        // The placeholder is swapped by plain text replacement rather than formatting, so the
        // literal "%1$s" in the string becomes "1 €".
        discountsDisclaimer.setText(getResources().getString(R.string.order_discount_disclaimer)
            .replace("%1$s", "1 €"));

        initVouchers();
    }

    @Subscribe
    public void onEvent(OrderPanelActiveOrderEvent event) {
        orderActive(event.isActive);
    }

    @Subscribe
    public void onEvent(OrderActiveDataChangeEvent event) {
        orderDataUpdate(event.order);
    }

    /**
     * Replies with the codes in list order; an empty list still posts a response, carrying an
     * empty list.
     */
    @Subscribe
    public void onEvent(OrderPanelSendOrderRequestEvent event) {
        ArrayList<String> vouchers = new ArrayList<>();
        for (Voucher voucher : mVouchersAdapter.getData()) vouchers.add(voucher.code);

        EventBus.getDefault().post(new OrderPanelSendOrderDiscountsResponseEvent(vouchers));
    }

    /**
     * Becoming active only shows the banner and leaves the list as it is; becoming inactive also
     * clears every voucher.
     */
    public void orderActive(boolean isActive) {
        if (isActive) {
            mUnderchargeView.setVisibility(View.VISIBLE);
        }
        else {
            mUnderchargeView.setVisibility(View.GONE);
            setVouchers(null);
        }
    }

    public void orderDataUpdate(Order order) {
        // The order must be non-null here; a null voucher list is turned into an empty one by
        // setVouchers.
        setUndercharge(order.undercharge);
        setVouchers(order.vouchers);
    }

    /**
     * For example "10" shows "10 %" on the success color, while null or "" shows "-" on a
     * transparent background.
     */
    public void setUndercharge(String undercharge) {
        if (undercharge != null && !undercharge.isEmpty()) {
            mUnderchargeView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorSuccess));
            mUnderchargeDiscountText.setText(undercharge + " %");
        }
        else {
            mUnderchargeView.setBackgroundColor(Color.TRANSPARENT);
            mUnderchargeDiscountText.setText("-");
        }
    }

    private void initVouchers() {
        RecyclerView recyclerView = getView().findViewById(R.id.order_panel_vouchers_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        mVouchersAdapter = new VouchersAdapter();

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));

        // The adapter's beforeSetAdapter and afterSetAdapter calls surround setAdapter; keep that
        // order when changing the setup.
        mVouchersAdapter.beforeSetAdapter();
        recyclerView.setAdapter(mVouchersAdapter);
        mVouchersAdapter.afterSetAdapter();

        // Click and double-tap return true, so these gestures are consumed with no action, and a
        // long press does nothing.
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener<Voucher>(new DefaultItemClickListener<Voucher>() {
            @Override
            public boolean onItemClick(Voucher item, int position) {
                return true;
            }
            @Override
            public boolean onDoubleTap(Voucher item, int position) {
                return true;
            }
            @Override
            public void onItemLongPress(Voucher longPressItem, int position) {
            }
        }));

        // Drag flags are given, but both drag modes are off, so a left or right swipe that removes
        // an item is the only working gesture.
        new GestureManager.Builder(recyclerView)
            .setSwipeEnabled(true)
            .setLongPressDragEnabled(false)
            .setManualDragEnabled(false)
            .setGestureFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                ItemTouchHelper.UP | ItemTouchHelper.DOWN)
            .build();

        // A swipe removal asks the server to delete the voucher; reorder is ignored because
        // dragging is disabled.
        mVouchersAdapter.setDataChangeListener(new GestureAdapter.OnDataChangeListener<Voucher>() {
            @Override
            public void onItemRemoved(final Voucher voucher, int position) {
                deleteVoucher(voucher);
            }
            @Override
            public void onItemReorder(Voucher voucher, int fromPosition, int toPosition) {
            }
        });
    }

    /**
     * A null list becomes an empty one, so the adapter is always given a list.
     */
    private void setVouchers(ArrayList<Voucher> vouchers) {
        if (vouchers == null) vouchers = new ArrayList<>();
        mVouchersAdapter.setData(vouchers);
    }

    private void addVoucherClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_voucher_add, null);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog is shown before its views are looked up, because an AlertDialog's content is
        // installed only once it is shown.
        dialog.show();

        final EditText input = dialog.findViewById(R.id.voucher_code);

        Button positiveButton = dialog.findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field shows the required error. A duplicate, compared ignoring case, so
                // "ABC" matches an existing "abc", shows the already-added error. In both cases
                // the dialog stays open.
                if (input.getText().length() > 0) {
                    String code = input.getText().toString();

                    boolean alreadyAdded = false;
                    for (Voucher voucher : mVouchersAdapter.getData()) {
                        if (voucher.code.equalsIgnoreCase(code)) {
                            alreadyAdded = true;
                            break;
                        }
                    }

                    if (!alreadyAdded) {
                        // The dialog is passed on so the server reply can either dismiss it or put
                        // an error on its field.
                        addVoucherValidate(code, dialog);
                    }
                    else input.setError(getResources().getString(R.string.dialog_voucher_error_already_added));
                }
                else input.setError(getResources().getString(R.string.common_error_field_required));
            }
        });

        Button negativeButton = dialog.findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    private void addVoucherValidate(String code, final AlertDialog dialog) {
        // Loading is switched on with the activity and switched off with null in both the success
        // and error callbacks.
        Utils.toggleLoading(getActivity());

        RestClient.instance.apiCall(Request.Method.PUT, "voucher", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Utils.toggleLoading(null);
                RestClient.processResult(getActivity(), response);
                // processResult runs first. The handler then stops if the fragment is detached,
                // since getResources and the adapter below need an attached fragment.
                if (!Utils.fragmentAttached(isAdded(), getActivity())) return;

                // optString gives "" when the key is missing, so an absent error falls through to
                // the generic toast.
                String message = response.optString("error");

                // On success the voucher is built from the server's fields rather than the typed
                // code; missing numbers default to 0 and missing strings to "".
                if (response.optBoolean("success")) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.order_toast_voucher_added), Toast.LENGTH_LONG).show();
                    dialog.dismiss();

                    int voucherId = response.optInt("id");
                    int voucherParentId = response.optInt("parent_id");
                    String voucherCode = response.optString("code");
                    String voucherDiscount = response.optString("discount");

                    Voucher voucher = new Voucher();
                    voucher.id = voucherId;
                    voucher.parentId = voucherParentId;
                    voucher.code = voucherCode;
                    voucher.discount = voucherDiscount;

                    mVouchersAdapter.add(voucher);
                }
                else if (message != null && !message.isEmpty()) {
                    EditText input = dialog.findViewById(R.id.voucher_code);
                    input.setError(message);
                }
                else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.common_toast_action_error), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.toggleLoading(null);
                if (!Utils.fragmentAttached(isAdded(), getActivity())) return;
                Toast.makeText(getActivity(), getResources().getString(R.string.common_toast_connection_error), Toast.LENGTH_LONG).show();
            }
        }, new Pair<>("code", code)
            , new Pair<>("order_id", ActiveOrders.exist() ? String.valueOf(ActiveOrders.getSingleOrder().id) : ""));
    }

    /**
     * With no active order no request is made, and the item the swipe already removed stays
     * removed.
     */
    private void deleteVoucher(final Voucher voucher) {
        if (!ActiveOrders.exist()) return;

        RestClient.instance.apiCall(Request.Method.DELETE, "voucher", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                RestClient.processResult(getActivity(), response);

                // The swipe has already taken the item out of the list, so a failure reply adds it
                // back to the adapter, but only while the fragment is attached.
                if (!response.optBoolean("success") && Utils.fragmentAttached(isAdded(), getActivity())) {
                    mVouchersAdapter.add(voucher);
                    Toast.makeText(getActivity(), getResources().getString(R.string.common_toast_action_error), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A connection error only shows a toast; the swiped voucher is not restored.
                if (!Utils.fragmentAttached(isAdded(), getActivity())) return;
                Toast.makeText(getActivity(), getResources().getString(R.string.common_toast_connection_error), Toast.LENGTH_LONG).show();
            }
        }, new Pair<>("voucher_id", String.valueOf(voucher.id)));
    }

    /**
     * Opens DiscountsActivity with no extras.
     */
    private void discountsInfoClicked() {
        Intent intent = new Intent(getActivity(), DiscountsActivity.class);
        startActivity(intent);
    }
}
