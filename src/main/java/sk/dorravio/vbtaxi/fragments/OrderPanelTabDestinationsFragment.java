/*
 * Shows the order panel's drop-off list in a RecyclerView where rows are swiped away or dragged
 * into a new order. The list is filled from bus events: it is cleared when no order is active, and
 * replaced by an active order's data or by a repeated order from history. It hands a copy of the
 * list to the send-order flow on request. When an order is active, every pick, removal and reorder
 * sends the whole list to the server at once, and a refusal or network error restores the snapshot
 * kept in mLatestDestinations.
 */
package sk.dorravio.vbtaxi.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.thesurix.gesturerecycler.GestureAdapter;
import com.thesurix.gesturerecycler.GestureManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.adapters.DestinationsAdapter;
import sk.dorravio.vbtaxi.data.ActiveOrders;
import sk.dorravio.vbtaxi.data.Destination;
import sk.dorravio.vbtaxi.data.Order;
import sk.dorravio.vbtaxi.events.OrderActiveDataChangeEvent;
import sk.dorravio.vbtaxi.events.OrderActiveDestinationsSavedEvent;
import sk.dorravio.vbtaxi.events.OrderPanelActiveOrderEvent;
import sk.dorravio.vbtaxi.events.OrderPanelAddDestinationBeginEvent;
import sk.dorravio.vbtaxi.events.OrderPanelAddDestinationEvent;
import sk.dorravio.vbtaxi.events.OrderPanelRepeatEvent;
import sk.dorravio.vbtaxi.events.OrderPanelSendOrderDestinationsResponseEvent;
import sk.dorravio.vbtaxi.events.OrderPanelSendOrderRequestEvent;
import sk.dorravio.vbtaxi.events.OrderPanelSetLatestDestinationsEvent;
import sk.dorravio.vbtaxi.utils.RestClient;
import sk.dorravio.vbtaxi.utils.Utils;

public class OrderPanelTabDestinationsFragment extends Fragment {

    /**
     * The rows shown in the adapter are the list used for both sending and saving; no other copy
     * is kept live.
     */
    private DestinationsAdapter mDestinationsAdapter;
    /**
     * The list as it was before the latest drag, swipe or pick; an active order's list goes back
     * to it when saving fails.
     */
    private ArrayList<Destination> mLatestDestinations = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_panel_destinations, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs in onViewCreated because init looks views up through getView, which is null before
        // onCreateView has returned.
        init();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribed only between onStart and onStop; events posted while the fragment is stopped
        // do not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop, mirroring the register that follows super.onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void init() {
        Button addButton = getView().findViewById(R.id.order_panel_destinations_add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map switches to picking a drop-off and the panel shows its confirm buttons.
                EventBus.getDefault().post(new OrderPanelAddDestinationBeginEvent());
            }
        });

        initDestinations();
    }

    @Subscribe
    public void onEvent(OrderPanelActiveOrderEvent event) {
        // Only an inactive state clears the list; an event with isActive true leaves it as it is.
        if (!event.isActive) setDestinations(null);
    }

    @Subscribe
    public void onEvent(OrderActiveDataChangeEvent event) {
        // The order's drop-off list is copied by setDestinations, so later swipes here do not
        // alter the order until a save succeeds.
        setDestinations(event.order.dropOffs);
    }

    @Subscribe
    public void onEvent(OrderPanelRepeatEvent event) {
        setDestinations(event.orderFromHistory.dropOffs);
    }

    @Subscribe
    public void onEvent(OrderPanelSendOrderRequestEvent event) {
        // Sends a copy, so later edits in the adapter do not change the list the receiver holds.
        EventBus.getDefault().post(new OrderPanelSendOrderDestinationsResponseEvent(new ArrayList<>(mDestinationsAdapter.getData())));
    }

    /**
     * The picked drop-off is marked active, as the map draws only active drop-offs of an order.
     */
    @Subscribe
    public void onEvent(OrderPanelAddDestinationEvent event) {
        // The snapshot is taken before the add, so a failed save restores the list without the new
        // pick.
        setLatestDestinations();
        event.destination.status = "active";
        mDestinationsAdapter.add(event.destination);
        // With no active order saveDestinations returns at once, and the pick stays only in this
        // list until the send-order request copies it.
        saveDestinations();
    }

    @Subscribe
    public void onEvent(OrderPanelSetLatestDestinationsEvent event) {
        // Other parts take the snapshot through this event, since the remove and reorder listeners
        // below run after the list has already changed.
        setLatestDestinations();
    }

    private void initDestinations() {
        RecyclerView recyclerView = getView().findViewById(R.id.order_panel_destinations_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        mDestinationsAdapter = new DestinationsAdapter();

        // The list's own size does not depend on its contents, so adapter changes skip a full
        // relayout of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));

        mDestinationsAdapter.beforeSetAdapter();
        recyclerView.setAdapter(mDestinationsAdapter);
        mDestinationsAdapter.afterSetAdapter();

        // Swiping left or right removes a destination; it is dragged up or down by its arrows only.
        new GestureManager.Builder(recyclerView)
            .setSwipeEnabled(true)
            .setLongPressDragEnabled(false)
            .setManualDragEnabled(true)
            .setGestureFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                ItemTouchHelper.UP | ItemTouchHelper.DOWN)
            .build();

        // Removals and reorders both trigger a save that sends the whole list, not just the moved
        // or removed row.
        mDestinationsAdapter.setDataChangeListener(new GestureAdapter.OnDataChangeListener<Destination>() {
            @Override
            public void onItemRemoved(Destination destination, int position) {
                saveDestinations();
            }
            @Override
            public void onItemReorder(Destination destination, int fromPosition, int toPosition) {
                saveDestinations();
            }
        });
    }

    /**
     * The adapter gets its own copy, so swipes and drags never change an order's list.
     */
    private void setDestinations(ArrayList<Destination> destinations) {
        // Null, as passed when no order is active, gives an empty list.
        mDestinationsAdapter.setData(destinations == null ? new ArrayList<Destination>() : new ArrayList<>(destinations));
    }

    private void setLatestDestinations() {
        // A copy, so edits made to the adapter afterwards do not change the snapshot.
        mLatestDestinations = new ArrayList<>(mDestinationsAdapter.getData());
    }

    private void saveDestinations() {
        // Without an active order nothing is sent, no loading is shown and nothing is rolled back.
        if (!ActiveOrders.exist()) return;

        final Order order = ActiveOrders.getSingleOrder();
        // Captured now, so the order later receives exactly the list that was sent, even if the
        // user edits again before the answer.
        final ArrayList<Destination> destinations = new ArrayList<>(mDestinationsAdapter.getData());

        Utils.toggleLoading(getActivity());

        // Sends the whole drop-off list of the active order. On success the order takes the saved
        // list and the map redraws its drop-offs; the loading stays until the next order update
        // unless the order is asleep and not polled. Any failure puts the previous list back.
        RestClient.instance.apiCall(Request.Method.POST, "order", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Runs before the success check, so server dialogs, toasts and a logout flag are
                // acted on for both outcomes.
                RestClient.processResult(getActivity(), response);

                if (response.optBoolean("success")) {
                    // The order takes the sent copy rather than the adapter's live list, keeping
                    // the two separate.
                    order.dropOffs = destinations;
                    if (order.shouldContinuouslyUpdate()) order.onSaveDestinationsLoadingDismiss = true;
                    else Utils.toggleLoading(null);

                    EventBus.getDefault().post(new OrderActiveDestinationsSavedEvent());
                }
                else {
                    Utils.toggleLoading(null);
                    // Restores the state from before the failed change; setDestinations copies it,
                    // so the snapshot stays intact for a later failure.
                    setDestinations(mLatestDestinations);
                    Toast.makeText(getActivity(), getResources().getString(R.string.common_toast_action_error), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.toggleLoading(null);
                setDestinations(mLatestDestinations);
                Toast.makeText(getActivity(), getResources().getString(R.string.common_toast_connection_error), Toast.LENGTH_LONG).show();
            }
        }, new Pair<>("order_id", String.valueOf(order.id))
            , new Pair<>("destinations", RestClient.jsonEncodeDestinations(destinations)));
    }
}
