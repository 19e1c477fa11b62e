/*
 * Runs a foreground service that asks the server every five seconds for the state of the app's
 * active orders. It copies each reply into the shared ActiveOrders list and shows the current
 * status in one ongoing notification. Polling starts in onCreate and repeats through a Handler
 * runnable. The service stops itself when no order needs watching, when the order panel reports no
 * active order, or once a sleeping order has been handed to an alarm. Updates reach the UI through
 * EventBus; when nothing else subscribes to a posted event, the service gets the NoSubscriberEvent
 * and does the work itself, such as searching for a car or reporting a lost car.
 */
package sk.dorravio.vbtaxi.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.activities.OrderActivity;
import sk.dorravio.vbtaxi.data.ActiveOrders;
import sk.dorravio.vbtaxi.data.CarAvailable;
import sk.dorravio.vbtaxi.data.Destination;
import sk.dorravio.vbtaxi.data.Order;
import sk.dorravio.vbtaxi.data.Settings;
import sk.dorravio.vbtaxi.data.Voucher;
import sk.dorravio.vbtaxi.events.LoginExpiredEvent;
import sk.dorravio.vbtaxi.events.NoConnectionEvent;
import sk.dorravio.vbtaxi.events.OrderPanelActiveOrderEvent;
import sk.dorravio.vbtaxi.events.ServiceOrderCarLostEvent;
import sk.dorravio.vbtaxi.events.ServiceOrderSearchCarEvent;
import sk.dorravio.vbtaxi.events.ServiceOrderUpdateAllEvent;
import sk.dorravio.vbtaxi.receivers.WakeOrderReceiver;
import sk.dorravio.vbtaxi.utils.RestClient;
import sk.dorravio.vbtaxi.utils.Utils;

public class OrderService extends Service {

    /**
     * Both channel fields are set in onCreate before initStartForeground reads them; the name
     * needs resources, which are only available once the service has a context.
     */
    private String NOTIFICATION_CHANNEL_ID;
    private String NOTIFICATION_CHANNEL_NAME;
    private static final String TAG = OrderService.class.getSimpleName();
    /**
     * The foreground notification and every status update share this id, so each update replaces
     * the single ongoing notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * The sleeping-order notification uses its own id, so it is not replaced by status updates and
     * is not removed by stopForeground in onDestroy.
     */
    private static final int NOTIFICATION_ASLEEP_ID = 2;
    /**
     * Created in onCreate, which runs on the main thread, so the polling runnable and checkOrders
     * also run there.
     */
    public Handler mHandler = null;
    public static Runnable mRunnable = null;
    /**
     * Counts polls while an order is searching for a car; it is shared by all orders and throttles
     * how often a search event is posted.
     */
    private int mSearchForCarTicks = 0;
    /**
     * Guards against checkOrders being re-entered while its synchronous part is running; it is
     * cleared when checkOrders returns, not when the server reply arrives.
     */
    private boolean mCheckOrdersRunning = false;

    @Override
    public void onCreate() {
        NOTIFICATION_CHANNEL_ID = "sk.dorravio.vbtaxi.emergency";
        NOTIFICATION_CHANNEL_NAME = getResources().getString(R.string.order_notification_channel);
        // Must run before any other work so the service is in the foreground with its notification
        // right after it is created.
        initStartForeground();
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                checkOrders();
                // The runnable posts itself again after each check, so polling continues every
                // 5000 ms until onDestroy removes the callback.
                mHandler.postDelayed(mRunnable, 5000);
            }
        };
        // The first check runs at once rather than after the first five-second delay.
        checkOrders();
        mHandler.postDelayed(mRunnable, 5000);
        // Registration happens last, so the immediate checkOrders above runs before this service
        // receives any events.
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it has been killed, which
        // restarts polling through onCreate.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Passing true removes the ongoing status notification; the sleeping-order notification
        // has a different id and stays.
        stopForeground(true);
        // Removing the pending runnable ends the polling loop; otherwise the handler would keep
        // calling checkOrders on a destroyed service.
        mHandler.removeCallbacks(mRunnable);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and only works as a started service.
        return null;
    }

    @Subscribe
    public void onEvent(OrderPanelActiveOrderEvent event) {
        // The service only stops when the panel reports that no order is active; an active report
        // leaves polling running.
        if (!event.isActive) {
            stopSelf();
        }
    }

    @Subscribe
    public void onEvent(LoginExpiredEvent event) {
        // Setting this flag stops checkOrders from overwriting the notification with the
        // searching-for-car text, so the login-expired message stays visible.
        ActiveOrders.loginExpired = true;
        String title = getResources().getString(R.string.order_notification_login_expired);
        String text = getResources().getString(R.string.order_notification_login_expired_text);
        updateNotification(title, text, title);
    }

    /**
     * Initiate notification and start foreground
     */
    private void initStartForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notifications but keeps the channel silent. Arrival and
            // car-found alerts are played separately through playSound rather than by the
            // notification.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            channel.setLightColor(getColor(R.color.colorPrimary));
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // With null arguments getNotification falls back to the app name and the default order
        // text.
        Notification notification = getNotification(null, null, null);
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Null title or text is replaced with defaults, so callers may pass null; the ticker is used
     * as given. Tapping the notification brings OrderActivity forward as a launcher entry. The
     * notification is ongoing, so the user cannot swipe it away while the service runs.
     */
    private Notification getNotification(String title, String text, String ticker) {
        if (title == null) {
            title = getString(R.string.app_name);
        }
        if (text == null) {
            text = getResources().getString(R.string.order_notification_default);
        }
        Intent notificationIntent = new Intent(this, OrderActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent for every update
        // and only refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder;
        // From API 26 a builder must name a channel; older versions use the builder without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        } else {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        }
        notificationBuilder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_stat_ic_logo_vb)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setTicker(ticker)
                .setPriority(Notification.PRIORITY_HIGH)
                .build();
        // On API 26 and later the channel's importance controls how the notification is shown, so
        // priority is lowered to default and the notification is marked as a service notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
        }
        return notificationBuilder.build();
    }

    /**
     * Posting with NOTIFICATION_ID replaces the foreground notification in place.
     */
    private void updateNotification(String title, String text, String ticker) {
        Notification notification = getNotification(title, text, ticker);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Check active orders
     */
    private void checkOrders() {
        // A check that is already running makes a second call return at once without doing
        // anything.
        if (mCheckOrdersRunning) {
            return;
        }
        mCheckOrdersRunning = true;
        // Polling continues while ActiveOrders asks for continuous updates or while any order
        // exists; otherwise the service stops.
        if (ActiveOrders.shouldContinuouslyUpdate() || ActiveOrders.exist()) {
            final OrderService service = this;
            // All active orders are sent along with the request, together with a route flag of "1"
            // or "0" taken from the route setting.
            String orders = RestClient.jsonEncodeOrders(ActiveOrders.arrayList);
            RestClient.instance.apiCall(Request.Method.GET, "order", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Order sleepingOrder = null;
                    // processResult gets the raw reply before the success check, so it also sees
                    // failed replies.
                    RestClient.processResult(service, response);
                    if (response.optBoolean("success")) {
                        JSONArray ordersArray = response.optJSONArray("orders");
                        // Each order in the reply is matched to a local order by id; replies for
                        // ids not held locally are ignored.
                        if (ordersArray.length() > 0) {
                            for (int i = 0; i < ordersArray.length(); i++) {
                                try {
                                    JSONObject order = ordersArray.getJSONObject(i);
                                    for (Order item : ActiveOrders.arrayList) {
                                        if (item.id == order.optInt("id")) {
                                            item.status = order.optString("status");
                                            item.carLat = order.optDouble("car_lat", 0);
                                            item.carLng = order.optDouble("car_lng", 0);
                                            // The route is rebuilt from scratch on every reply, so
                                            // a reply without a route leaves the list empty.
                                            item.route.clear();
                                            JSONArray route = order.optJSONArray("route");
                                            if (route != null) {
                                                for (int a = 0; a < route.length(); a++) {
                                                    JSONArray latLng = route.getJSONArray(a);
                                                    try {
                                                        // getDouble reads decimals and whole numbers alike. A
                                                        // coordinate that is not a number throws here, and only
                                                        // that point is skipped.
                                                        double lat = latLng.getDouble(0);
                                                        double lng = latLng.getDouble(1);
                                                        item.route.add(new LatLng(lat, lng));
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }
                                            // Missing eta or time keys give -1, which clears the
                                            // scheduled time below.
                                            item.eta = order.optInt("eta", -1);
                                            item.timeRaw = order.optInt("time", -1);
                                            if (item.timeRaw >= 0) {
                                                item.time = Calendar.getInstance();
                                                // The server time is in seconds; multiplying by
                                                // 1000L keeps the product in long, because, for
                                                // example, 3,000,000 seconds times 1000 is
                                                // 3,000,000,000, which is above the int maximum of
                                                // 2,147,483,647.
                                                item.time.setTimeInMillis(item.timeRaw * 1000L);
                                            } else {
                                                item.time = null;
                                            }
                                            // optString returns an empty string for a missing key,
                                            // so hash and reason keep their earlier values unless
                                            // the reply carries new, non-empty ones.
                                            if (!order.optString("hash").isEmpty()) {
                                                item.hash = order.optString("hash");
                                            }
                                            if (!order.optString("reason").isEmpty()) {
                                                item.carLostReason = order.optString("reason");
                                            }
                                            if (order.optBoolean("completed")) {
                                                item.isCompleted = true;
                                                item.price = order.optString("price");
                                                item.paymentType = order.optString("payment_type");
                                            }
                                            // A destinations array means the reply holds full
                                            // order details; the car details, pick-up, drop-offs
                                            // and vouchers are then all replaced, and
                                            // newDataReceived tells other code that fresh data
                                            // arrived.
                                            if (order.optJSONArray("destinations") != null) {
                                                item.newDataReceived = true;
                                                item.carId = order.optInt("car_id", 0);
                                                item.carNumber = order.optString("car_number", null);
                                                item.carLabel = order.optString("car_label", null);
                                                item.carPhone = order.optString("car_phone", null);
                                                item.undercharge = order.optString("undercharge", null);
                                                JSONArray destinations = order.optJSONArray("destinations");
                                                ArrayList<Destination> destinationsList = new ArrayList<>();
                                                for (int s = 0; s < destinations.length(); s++) {
                                                    JSONObject jsonDestination = destinations.getJSONObject(s);
                                                    Destination destination = new Destination();
                                                    destination.id = jsonDestination.optInt("id");
                                                    destination.type = jsonDestination.optString("type");
                                                    destination.status = jsonDestination.optString("status");
                                                    destination.name = jsonDestination.optString("address");
                                                    destination.lat = jsonDestination.optDouble("lat");
                                                    destination.lng = jsonDestination.optDouble("lng");
                                                    // A destination of type "pick_up" becomes the
                                                    // pick-up point; all others keep their reply order
                                                    // as drop-offs.
                                                    if (destination.type.equals("pick_up")) {
                                                        item.pickUp = destination;
                                                    } else {
                                                        destinationsList.add(destination);
                                                    }
                                                }
                                                item.dropOffs = destinationsList;
                                                JSONArray vouchers = order.optJSONArray("vouchers");
                                                ArrayList<Voucher> vouchersList = new ArrayList<>();
                                                for (int v = 0; v < vouchers.length(); v++) {
                                                    JSONObject jsonVoucher = vouchers.getJSONObject(v);
                                                    Voucher voucher = new Voucher();
                                                    voucher.id = jsonVoucher.optInt("id");
                                                    voucher.parentId = jsonVoucher.optInt("parent_id");
                                                    voucher.code = jsonVoucher.optString("code");
                                                    voucher.discount = jsonVoucher.optString("discount");
                                                    vouchersList.add(voucher);
                                                }
                                                item.vouchers = vouchersList;
                                            }
                                            // sleeping order
                                            if (item.status.equals("asleep")) {
                                                sleepingOrder = item;
                                            }
                                            // update notification
                                            if (item.status.matches("pending|waiting_for_car_to_be_available|approaching_customer")) {
                                                String statusResource = "order_status_title_" + item.status;
                                                String title = Utils.getStringResourceByName(service, statusResource);
                                                String text = getResources().getString(R.string.order_label_arrival_in) + " " + item.roundedEta() + " min.";
                                                updateNotification(title, text, title);
                                            } else if (item.status.equals("waiting_for_customer")) {
                                                String title = getResources().getString(R.string.order_status_title_waiting_for_customer);
                                                String text = getResources().getString(R.string.order_notification_car_arrived);
                                                updateNotification(title, text, title);
                                                // playedArrivedSound makes the arrival sound play
                                                // once per order, even though the
                                                // waiting_for_customer status repeats on every poll.
                                                if (!item.playedArrivedSound) {
                                                    item.playedArrivedSound = true;
                                                    playSound();
                                                }
                                            } else if (item.status.equals("customer_in_car")) {
                                                String title = getResources().getString(R.string.order_status_title_customer_in_car);
                                                String text = getResources().getString(R.string.order_notification_customer_in_car);
                                                updateNotification(title, text, title);
                                            } else if (item.status.equals("completed")) {
                                                String title = getResources().getString(R.string.order_status_title_completed);
                                                String text = getResources().getString(R.string.order_notification_order_completed, getResources().getString(R.string.app_name));
                                                updateNotification(title, text, title);
                                            } else if (item.status.matches("cancelled|lost")) {
                                                String statusResource = "order_status_title_" + item.status;
                                                String title = Utils.getStringResourceByName(service, statusResource);
                                                String text = getResources().getString(R.string.order_notification_order_cancelled);
                                                updateNotification(title, text, title);
                                            }
                                            // Once a local order matches, the search for this
                                            // server order ends, so a server order updates at most
                                            // one local order.
                                            break;
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // If no UI subscriber receives this event, onNoSubscriberEvent sets
                        // ActiveOrders.updateAll so the update is not lost.
                        EventBus.getDefault().post(new ServiceOrderUpdateAllEvent());
                        if (sleepingOrder != null) {
                            // asleepOrder stops the service, so it runs after all updates have
                            // been applied.
                            asleepOrder(sleepingOrder);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors are only reported as an event; the next poll tries again.
                    EventBus.getDefault().post(new NoConnectionEvent());
                }
            }, new Pair<>("orders", orders), new Pair<>("route", Settings.routeEnabled() ? "1" : "0"));
            // This loop reads the local order state as checkOrders runs, apart from the reply
            // handler above.
            for (Order order : ActiveOrders.arrayList) {
                if (order.searchingForCar && !ActiveOrders.loginExpired) {
                    String title = getResources().getString(R.string.order_notification_searching_for_car);
                    String text = getResources().getString(R.string.order_notification_searching_for_car_text);
                    updateNotification(title, text, title);
                    // The counter goes 0, 1, 2 and posts on the third poll, then resets, so with
                    // five-second polling a search event is posted about every 15 seconds. Because
                    // the counter is shared, several searching orders advance it together.
                    if (mSearchForCarTicks < 2) {
                        mSearchForCarTicks++;
                    } else {
                        EventBus.getDefault().post(new ServiceOrderSearchCarEvent(order));
                        mSearchForCarTicks = 0;
                    }
                }
            }
            //car lost
            for (Order order : ActiveOrders.arrayList) {
                // carLost makes the lost-car event fire once per order; the sound flag is reset so
                // the arrival sound can play again for the next car.
                if (!order.carLost && order.status.equals("car_lost")) {
                    order.carLost = true;
                    order.playedArrivedSound = false;
                    EventBus.getDefault().post(new ServiceOrderCarLostEvent(order));
                }
            }
        } else {
            // With nothing to watch the service stops; onDestroy then removes the polling
            // callback.
            stopSelf();
        }
        mCheckOrdersRunning = false;
    }

    /**
     * Posts an auto-cancelling notification with the order's scheduled time, sets an alarm to wake
     * the order, and stops the service. order.time must be set, because it is formatted and read
     * here.
     */
    public void asleepOrder(Order order) {
        String orderDate = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(order.time.getTime());
        String title = this.getResources().getString(R.string.order_notification_asleep_order_created);
        String text = this.getResources().getString(R.string.order_notification_asleep_order_scheduled_for) + " " + orderDate;
        Intent notificationIntent = new Intent(this, OrderActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Unlike the status notification, this one is not ongoing and is dismissed when the user
        // taps it.
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_stat_ic_logo_vb)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setTicker(title)
                .setAutoCancel(true)
                .build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ASLEEP_ID, notification);
        long now = Calendar.getInstance().getTimeInMillis();
        // The wake-up is set 20 minutes (1,200,000 ms) before the order time.
        long wakeUpClock = order.time.getTimeInMillis() - (1000L * 60L * 20L);
        // If the wake-up time is already past or less than 10 s away, it moves to 10 s from now.
        // For example, an order due in 15 minutes gives a wake-up 5 minutes ago, which becomes now
        // plus 10 s.
        if (now >= wakeUpClock - 10000) {
            wakeUpClock = now + 10000L;
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The same request code and target give the same PendingIntent, so a later call replaces
        // an alarm that is still pending instead of adding a second one.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, WakeOrderReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, wakeUpClock, alarmPendingIntent);
        // Polling ends here; the alarm's receiver is what follows up on the sleeping order.
        stopSelf();
    }

    @Subscribe
    public void onNoSubscriberEvent(NoSubscriberEvent event) {
        String className = event.originalEvent.getClass().getSimpleName();
        if (className.equals("ServiceOrderUpdateAllEvent")) {
            // No UI received the update, so the flag records it for later.
            ActiveOrders.updateAll = true;
        }
        if (className.equals("ServiceOrderSearchCarEvent")) {
            searchForCar(((ServiceOrderSearchCarEvent) event.originalEvent).order);
        } else if (className.equals("ServiceOrderCarLostEvent")) {
            carLost(((ServiceOrderCarLostEvent) event.originalEvent).order);
        }
    }

    /**
     * Asks the server whether a car can take this order and clears searchingForCar once one is
     * found or already assigned; the request carries only the order id.
     */
    private void searchForCar(Order order) {
        RestClient.instance.apiCall(Request.Method.GET, "order_car", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                RestClient.processResult(OrderService.this, response);
                if (response.optBoolean("success")) {
                    // A car already assigned ends the search without sound or a notification
                    // change.
                    if (response.optBoolean("already_assigned")) {
                        order.searchingForCar = false;
                    } else {
                        if (response.optBoolean("available")) {
                            if (response.optBoolean("multiple")) {
                                // multiple cars
                                if (order.searchingForBrands.isEmpty()) {
                                    order.searchingForCar = false;
                                }
                                ArrayList<CarAvailable> carsAvailableInService = new ArrayList<>();
                                JSONArray cars = response.optJSONArray("cars");
                                if (cars.length() > 0) {
                                    for (int i = 0; i < cars.length(); i ++) {
                                        try {
                                            JSONObject car = cars.getJSONObject(i);
                                            carsAvailableInService.add(new CarAvailable(car.optInt("car_id"), car.optString("time"), car.optString("hash"), car.optBoolean("available"), car.optInt("brand_id"), car.optString("brand_name"), car.optString("brand_model"), car.optString("discount"), car.optString("price"), car.optString("price_discounted"), car.optString("prompt")));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // With a brand filter, the search ends only when an available car
                                // of a requested brand is listed; otherwise searchingForCar stays
                                // true and a later poll searches again.
                                if (!order.searchingForBrands.isEmpty()) {
                                    for (CarAvailable car : carsAvailableInService) {
                                        if (car.available && order.searchingForBrands.contains(car.brandId)) {
                                            order.searchingForCar = false;
                                            break;
                                        }
                                    }
                                }
                                // A finished search replaces the single-car choice with the list
                                // of cars.
                                if (!order.searchingForCar) {
                                    order.carAvailableInService = null;
                                    order.carsAvailableInService = carsAvailableInService;
                                    playSound();
                                    String timeRounded = null;
                                    int availableCarsCount = 0;
                                    for (CarAvailable car : carsAvailableInService) {
                                        if (!car.available) {
                                            continue;
                                        }
                                        availableCarsCount += 1;
                                        // timeRounded ends up holding the time of the last
                                        // available car, and it is only shown when exactly one car
                                        // is available.
                                        timeRounded = car.time;
                                    }
                                    String title = "";
                                    String text = "";
                                    // Zero available cars also reach the else branch and show the
                                    // multiple-cars text.
                                    if (availableCarsCount == 1) {
                                        title = getResources().getString(R.string.order_notification_available_car_found);
                                        text = getResources().getString(R.string.order_notification_car_can_arrive_in) + " " + timeRounded;
                                    } else {
                                        title = getResources().getString(R.string.order_notification_available_car_found);
                                        text = getResources().getString(R.string.order_notification_multiple_cars_available);
                                    }
                                    // Here the body text is also used as the ticker, unlike the
                                    // status updates, which use the title.
                                    updateNotification(title, text, text);

                                }
                            } else {
                                // one car
                                order.searchingForCar = false;
                                // A single available car replaces any earlier list of cars.
                                int carId = response.optInt("car_id");
                                String time = response.optString("time");
                                String hash = response.optString("hash");
                                order.carAvailableInService = new CarAvailable(carId, time, hash);
                                order.carsAvailableInService.clear();
                                playSound();
                                // The time must be a numeric string; it is rounded to whole
                                // minutes, so for example "4.6" is shown as 5.
                                String timeRounded = String.valueOf((int) Math.round(Double.parseDouble(time)));
                                String title = getResources().getString(R.string.order_notification_available_car_found);
                                String text = getResources().getString(R.string.order_notification_car_can_arrive_in) + " " + timeRounded + " min.";
                                updateNotification(title, text, text);
                            }
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                EventBus.getDefault().post(new NoConnectionEvent());
            }
        }, new Pair<>("order_id", String.valueOf(order.id)));
    }

    /**
     * carLostInService makes the sound play only the first time an order is reported lost; the
     * notification is refreshed on every call.
     */
    private void carLost(Order order) {
        if (!order.carLostInService) {
            playSound();
        }
        order.carLostInService = true;
        String title = getResources().getString(R.string.order_notification_car_lost);
        String text = getResources().getString(R.string.order_notification_car_lost_text);
        updateNotification(title, text, title);
    }

    /**
     * Plays the device's default notification sound. It is used for car-found, arrival and
     * car-lost alerts because the channel itself is silent.
     */
    private void playSound() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r. play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
