/*
 * Drives the order screen end to end against the dispatch server. Each test places an order
 * through the parameters tab with orderWith, builds the OrderService the app asked to start, then
 * moves the clock on in five-second polling ticks with poll and pollWhile and checks dialogs,
 * notifications, panel texts and the server's copy of the ride. The activity and service fields
 * are shared by the helpers, so text and notification only work after orderWith or startApp has
 * filled activity. Dialog lookups always return the newest dialog, and only once it is showing and
 * holds the wanted view.
 */
package sk.dorravio.vbtaxi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sk.dorravio.vbtaxi.AppHost;
import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.adapters.DestinationsAdapter;
import sk.dorravio.vbtaxi.data.ActiveOrders;
import sk.dorravio.vbtaxi.data.Destination;
import sk.dorravio.vbtaxi.data.Order;
import sk.dorravio.vbtaxi.data.Settings;
import sk.dorravio.vbtaxi.events.NoConnectionEvent;
import sk.dorravio.vbtaxi.services.OrderService;

/** Following the active order (job 9) and the calls and map tools around it (job 10). */
public class ActiveOrderTest extends AppHost {

	/**
	 * Filled by orderWith or by a direct startApp call; text() and notification() read it, so each
	 * test must launch the app first.
	 */
	private OrderActivity activity;
	/**
	 * Rebuilt by every startService call, so after the alarm test destroys one service this field
	 * refers to the newly created one.
	 */
	private ServiceController<OrderService> service;

	@Test
	public void severalCarsAreOfferedAndTheChosenOneIsFollowed() {
		Order order = order();
		// With no car type chosen, ordering ends in the car-list dialog rather than a single
		// offer.
		Dialog choose = dialog(R.id.list_cars);
		// texts flattens every visible text under the list with a "|" after each, so the checks
		// pin the first row's name, discount and two prices, and that the last row reads as
		// unavailable.
		String cars = texts(choose.findViewById(R.id.list_cars));
		assertTrue(cars, cars.startsWith("VB Taxi|Discount 10 %|Price from 2.00 €|Price from 1.80 €|"));
		assertTrue(cars, cars.endsWith("Lux Taxi|Not available right now|"));
		assertTrue(choose.findViewById(R.id.search_button).isShown());
		chooseFirstCar();
		// The chosen car is sent in a POST to order; the wait makes sure that request arrived
		// before its parameters are read.
		waitUntil(() -> server.lastParams("POST", "order") != null, 5000);
		assertEquals("1", server.lastParams("POST", "order").get("car_id"));
		// One tick lets the service fetch the order and find it pending; the same answer then
		// drives notification 1 and both panel texts.
		poll(() -> "pending".equals(order.status));
		assertEquals("Order received: Arrival in 1 min.", notification(1));
		assertEquals("Order received", text(R.id.order_status_text));
		assertEquals("Arrival in 1 min.", text(R.id.order_panel_main_active_order_text));
		assertEquals(activity.getString(R.string.layout_dialog_destinations_text), message());
	}

	@Test
	public void carChoiceOpenWhenTheConnectionIsLostClosesWithTheScreen() {
		order();
		Dialog choose = dialog(R.id.list_cars);
		// The screen answers a NoConnectionEvent by starting NoConnectionActivity; handing
		// RESULT_OK back from it must leave the car-choice dialog closed.
		EventBus.getDefault().post(new NoConnectionEvent());
		Intent noConnection = shadowOf(activity).getNextStartedActivity();
		assertEquals(NoConnectionActivity.class.getName(), noConnection.getComponent().getClassName());
		shadowOf(activity).receiveResult(noConnection, Activity.RESULT_OK, null);
		assertFalse(choose.isShowing());
	}

	@Test
	public void completedMarkerIsNotLeftOnARecycledStop() {
		// No screen is launched here; the only app state set up is one active order in
		// customer_in_car.
		Order order = new Order();
		order.status = "customer_in_car";
		ActiveOrders.arrayList.add(order);
		Destination done = new Destination(), next = new Destination();
		done.status = "completed";
		next.status = "active";
		DestinationsAdapter adapter = new DestinationsAdapter();
		adapter.setData(new ArrayList<>(List.of(done, next)));
		DestinationsAdapter.ViewHolder holder = (DestinationsAdapter.ViewHolder) adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
		// The same holder is bound to a completed stop and then to an active one, so the marker
		// must be hidden again when the holder is reused.
		adapter.onBindViewHolder(holder, 0);
		assertEquals(View.VISIBLE, holder.mDestinationCompleted.getVisibility());
		adapter.onBindViewHolder(holder, 1);
		assertEquals(View.GONE, holder.mDestinationCompleted.getVisibility());
	}

	@Test
	public void oneCarIsOfferedToAcceptAndALostCarIsSearchedForAgain() {
		// Picking Combi leads to a single-car offer, whose time view shows the minutes to arrival.
		Order order = order("Combi");
		Dialog offer = dialog(R.id.time);
		assertEquals("1", ((TextView) offer.findViewById(R.id.time)).getText().toString());
		offer.findViewById(R.id.positive_button).performClick();
		poll(() -> "pending".equals(order.status));
		// Accepting the offer sends car 2, the car named in that offer.
		assertEquals("2", server.lastParams("POST", "order").get("car_id"));
		// After the server marks the car lost with a reason, the next tick sets carLostAsked and
		// the dialog shows that reason.
		server.loseCar(order.id, "The car has a flat tyre.");
		poll(() -> order.carLostAsked);
		Dialog lost = dialog(R.id.message);
		assertEquals("The car has a flat tyre.", message());
		lost.findViewById(R.id.positive_button).performClick();
		// The lost dialog stays the latest until the app raises the next one; waiting for a
		// different dialog avoids reading the old message.
		waitUntil(() -> ShadowDialog.getLatestDialog() != lost, 5000);
		assertEquals("There is no free car near Obchodná 1 right now.", message());
		server.assignCar(order.id, 1);
		// Dispatch assigning car 1 clears carLost on the following tick, and the app reports that
		// dispatch assigned it.
		poll(() -> !order.carLost);
		assertEquals(activity.getString(R.string.layout_dialog_car_assigned_by_dispatch_text), message());
	}

	@Test
	public void carFoundWhileTheScreenIsAwayIsNotifiedAndOfferedOnReturn() {
		// With car 2 not free, the Combi order gets the no-free-car message straight after
		// ordering.
		server.setCarFree(2, false);
		Order order = order("Combi");
		assertEquals("There is no free car near Obchodná 1 right now.", message());
		dialog(R.id.message).findViewById(R.id.positive_button).performClick();
		// With the activity stopped, the next tick is reported only through notification 1.
		getInstrumentation().callActivityOnStop(activity);
		advance(5000);
		assertEquals("Searching for a car: We are looking for the nearest free car.", notification(1));
		server.setCarFree(2, true);
		// Up to three ticks while the search runs; once car 2 is free again the notification turns
		// into an offer.
		pollWhile(() -> order.searchingForCar, 3);
		assertEquals("A car is available: The car can arrive in 1 min.", notification(1));
		// Starting the activity again must bring up the offer dialog for the car found in the
		// meantime.
		getInstrumentation().callActivityOnStart(activity);
		assertEquals("1", ((TextView) dialog(R.id.time).findViewById(R.id.time)).getText().toString());
	}

	@Test
	public void keptOnSearchStopsOnceDispatchHasAssignedACar() {
		server.setCarFree(2, false);
		Order order = order("Combi");
		dialog(R.id.message).findViewById(R.id.positive_button).performClick();
		// Dispatch assigns car 5 while the app is still searching.
		server.assignCar(order.id, 5);
		pollWhile(() -> order.searchingForCar, 3);
		// The map is kept and compared by identity: if three more ticks and half a second later it
		// is still the same object, no new order_car request reached the server.
		Map<String, String> asked = server.lastParams("GET", "order_car");
		for (int tick = 0; tick < 3; tick++) poll(() -> true);
		idle(500);
		assertSame(asked, server.lastParams("GET", "order_car"));
	}

	@Test
	public void customerCancelsTheOrder() {
		Order order = order();
		dialog(R.id.list_cars);
		// Cancelling asks for confirmation first; accepting it removes the order, shows a toast
		// and marks the ride cancelled on the server.
		activity.findViewById(R.id.order_panel_button_cancel_order).performClick();
		dialog(R.id.message).findViewById(R.id.positive_button).performClick();
		waitUntil(() -> !ActiveOrders.exist(), 5000);
		assertEquals("Order cancelled", ShadowToast.getTextOfLatestToast());
		assertEquals("cancelled", server.ride(order.id).status);
		// With nothing left to follow, the service stops itself.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void completedRideIsRatedAndFiveStarsOfferRatingTheApp() {
		// The store intent gets one resolving app so the later rating prompt can start it; it is
		// registered on the activity's package manager, which exists only once order() has
		// launched the screen.
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=sk.dorravio.vbtaxi"));
		ResolveInfo storeApp = new ResolveInfo();
		storeApp.activityInfo = new ActivityInfo();
		storeApp.activityInfo.packageName = "store.example";
		Order order = order();
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, storeApp);
		chooseFirstCar();
		// Up to eight ticks while the server runs the ride to completion.
		pollWhile(() -> !order.isCompleted, 8);
		Dialog rating = dialog(R.id.driver_rating_5);
		assertEquals("Ride completed: Thank you for riding with VB Taxi.", notification(1));
		assertEquals(order.price, ((TextView) rating.findViewById(R.id.price)).getText().toString());
		// A completed ride no longer counts as an active order, even while its rating dialog is
		// open.
		assertFalse(ActiveOrders.exist());
		// Only the driver stars are set here, so submitting is refused with a toast and the dialog
		// stays up.
		rating.findViewById(R.id.driver_rating_5).performClick();
		rating.findViewById(R.id.positive_button).performClick();
		assertEquals("Choose the stars for the driver and for the ride", ShadowToast.getTextOfLatestToast());
		assertTrue(rating.isShowing());
		rating.findViewById(R.id.overall_rating_5).performClick();
		rating.findViewById(R.id.positive_button).performClick();
		// Both star rows set, the rating reaches the server; five overall stars then lead to the
		// prompt whose acceptance opens the store listing and records the app as rated.
		waitUntil(() -> server.ride(order.id).rated, 5000);
		assertEquals(5, server.ride(order.id).ratingDriver);
		dialog(R.id.message).findViewById(R.id.positive_button).performClick();
		assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(Settings.ratedOnGooglePlay());
	}

	@Test
	public void dispatchCancellingTheOrderIsShownAndEndsFollowing() {
		Order order = order();
		dialog(R.id.list_cars);
		// Dispatch cancels the order; one tick later the app has dropped it, explained why in a
		// dialog and a notification, and stopped the service.
		server.cancelByDispatch(order.id, false);
		poll(() -> !ActiveOrders.exist());
		assertEquals(activity.getString(R.string.layout_dialog_cancelled_by_dispatch_text), message());
		assertEquals("Order cancelled: Your order was cancelled.", notification(1));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void scheduledOrderSleepsUntilTheAlarmWakesTheService() {
		// Tomorrow at 10:30:00.000 exactly, so the alarm time below can be compared to the
		// millisecond.
		Calendar time = Calendar.getInstance();
		time.add(Calendar.DAY_OF_YEAR, 1);
		time.set(Calendar.HOUR_OF_DAY, 10);
		time.set(Calendar.MINUTE, 30);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		// The time field opens a date picker and then a time picker; confirming both places a
		// scheduled order.
		Order order = orderWith(() -> {
			activity.findViewById(R.id.order_panel_time_field).performClick();
			Dialog date = ShadowDialog.getLatestDialog();
			((DatePicker) date.findViewById(R.id.order_datepicker)).updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
			date.findViewById(R.id.order_datepicker_button_continue).performClick();
			Dialog hour = ShadowDialog.getLatestDialog();
			((TimePicker) hour.findViewById(R.id.order_timepicker)).setHour(10);
			((TimePicker) hour.findViewById(R.id.order_timepicker)).setMinute(30);
			hour.findViewById(R.id.order_timepicker_button_confirm).performClick();
		});
		// A scheduled order is asleep, and the service stops itself instead of polling.
		assertEquals("asleep", order.status);
		waitUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 5000);
		// The panel uses a short date without the year; notification 2 uses the full date with the
		// year.
		assertEquals("Scheduled for " + new SimpleDateFormat("dd.MM. HH:mm").format(time.getTime()), text(R.id.order_panel_main_active_order_text));
		assertEquals("Order scheduled: Your order is scheduled for " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(time.getTime()), notification(2));
		NotificationManager notifications = activity.getSystemService(NotificationManager.class);
		// The channel of notification 2 must not be muted, i.e. importance above NONE.
		NotificationChannel channel = notifications.getNotificationChannel(shadowOf(notifications).getNotification(2).getChannelId());
		assertTrue(channel.getImportance() > NotificationManager.IMPORTANCE_NONE);
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The wake-up alarm is set 20 minutes before the pick-up time: for 10:30 that is 10:10 the
		// same day.
		assertEquals(time.getTimeInMillis() - 20 * 60000, alarm.getTriggerAtMs());
		// The old service is destroyed and the server clock moved to the wake-up time before the
		// alarm fires, so the freshly started service sees the ride as due.
		service.destroy();
		server.shiftClock(alarm.getTriggerAtMs() - System.currentTimeMillis());
		alarms.fireAlarm(alarm);
		idle(100);
		// Firing the alarm makes the app request the service again; startService takes that new
		// intent.
		startService();
		// The woken service polls the dispatch, whose clock has reached the wake-up time.
		waitUntil(() -> "new".equals(server.ride(order.id).status), 5000);
	}

	@Test
	public void callingTheDriverAndLockingTheMapOnTheCar() {
		Order order = order();
		chooseFirstCar();
		poll(() -> "pending".equals(order.status));
		GoogleMap map = map(activity);
		LatLng car = new LatLng(order.carLat, order.carLng);
		// The camera starts away from the car, so the next check proves the car button moved it.
		assertFalse(car.equals(map.getCameraPosition().target));
		activity.findViewById(R.id.order_map_overlay_car_view).performClick();
		assertEquals(car, map.getCameraPosition().target);
		// Calling the driver asks first in a titled dialog; accepting it dials the car's phone
		// number.
		activity.findViewById(R.id.order_panel_button_call_driver).performClick();
		dialog(R.id.title).findViewById(R.id.positive_button).performClick();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertNotNull(order.carPhone);
		assertEquals("tel:" + order.carPhone, call.getDataString());
	}

	@Test
	public void nearestCarStripTrafficToggleAndCallingDispatch() {
		activity = startApp();
		waitUntil(() -> activity.findViewById(R.id.order_location_info_time_text).isShown(), 5000);
		assertEquals("Nearest car in 1 min.", text(R.id.order_location_info_time_text));
		assertEquals("Discount 10 %", text(R.id.order_location_info_discount_text));
		// The strip's values come from a location_info request sent with these exact latitude and
		// longitude strings.
		Map<String, String> asked = server.lastParams("GET", "location_info");
		assertEquals("48.1467", asked.get("lat"));
		assertEquals("17.1076", asked.get("lng"));
		GoogleMap map = map(activity);
		// Each click flips the map's traffic layer.
		activity.findViewById(R.id.order_map_overlay_traffic_view).performClick();
		assertTrue(map.isTrafficEnabled());
		activity.findViewById(R.id.order_map_overlay_traffic_view).performClick();
		assertFalse(map.isTrafficEnabled());
		((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_call_dispatch, 0);
		dialog(R.id.title).findViewById(R.id.positive_button).performClick();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + Settings.phoneDispatch(), call.getDataString());
	}

	/**
	 * Orders with the default car type.
	 */
	private Order order() {
		return orderWith(null);
	}

	/**
	 * Opens the car-type picker and clicks each view in it whose text equals carType.
	 */
	private Order order(String carType) {
		return orderWith(() -> {
			activity.findViewById(R.id.order_panel_car_type_field).performClick();
			click(ShadowDialog.getLatestDialog().findViewById(R.id.car_options), carType);
		});
	}

	/** Orders a taxi from the parameters tab as the user does, then starts the service the app asked for. */
	private Order orderWith(Runnable choose) {
		// The address field fills in only after start-up calls return, so the order is placed once
		// it has text.
		activity = startApp();
		waitUntil(() -> text(R.id.order_address_field).length() > 0, 5000);
		// The car-type choice runs after the address is known and before name and phone are
		// entered.
		if (choose != null) choose.run();
		((TextView) activity.findViewById(R.id.order_panel_name_field)).setText("Peter Horváth");
		((TextView) activity.findViewById(R.id.order_panel_phone_field)).setText("+421905123456");
		activity.findViewById(R.id.order_panel_main_button_send_order).performClick();
		// The app only asks for the service; startService builds it, and getSingleOrder returns
		// the order the app now follows.
		waitUntil(ActiveOrders::exist, 5000);
		startService();
		return ActiveOrders.getSingleOrder();
	}

	/**
	 * Takes the next service start request of the application, checks it names OrderService and
	 * creates the service from it; each call consumes one request.
	 */
	private void startService() {
		Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(OrderService.class.getName(), intent.getComponent().getClassName());
		service = Robolectric.buildService(OrderService.class, intent).create();
	}

	/** One polling tick of the service and the app's handling of its answer. */
	private static void poll(BooleanSupplier until) {
		// The looper clock moves five seconds, running what was posted for that time; then up to
		// five seconds are allowed for the answer to satisfy the condition.
		advance(5000);
		waitUntil(until, 5000);
	}

	/** Polling ticks while the condition holds, at most the given number; then its answers until it ends. */
	private static void pollWhile(BooleanSupplier condition, int ticks) {
		// Ticks stop early once the condition turns false: with ticks 3 and the condition ending
		// after the second tick, only two ticks run.
		for (int tick = 0; tick < ticks && condition.getAsBoolean(); tick++) {
			advance(5000);
			idle(500);
		}
		// However many ticks ran, the condition must end within five more seconds or the test
		// fails.
		waitUntil(() -> !condition.getAsBoolean(), 5000);
	}

	/**
	 * Each row of the car list has its own positive button; this one belongs to the first row.
	 */
	private static void chooseFirstCar() {
		((ViewGroup) dialog(R.id.list_cars).findViewById(R.id.list_cars)).getChildAt(0).findViewById(R.id.positive_button).performClick();
	}

	/** The message of the dialog on top. */
	private static String message() {
		return ((TextView) dialog(R.id.message).findViewById(R.id.message)).getText().toString();
	}

	private static Dialog dialog(int viewId) {
		// An older dialog still holding the view does not count; only the newest one, and only
		// while it is showing.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(viewId) != null, 5000);
		return ShadowDialog.getLatestDialog();
	}

	private String notification(int id) {
		// Title and text joined with ": "; with no notification under that id, reading extras
		// throws.
		Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(id);
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void click(View view, String text) {
		// Depth-first over the tree; every matching TextView is clicked, not only the first.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			view.performClick();
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) click(((ViewGroup) view).getChildAt(i), text);
		}
	}

	/** The visible texts under the view, each followed by "|". */
	private static String texts(View view) {
		// A hidden view yields nothing and its children are skipped, so hidden parts of a row
		// never appear in the result.
		if (view.getVisibility() != View.VISIBLE) return "";
		if (view instanceof TextView) return ((TextView) view).getText() + "|";
		StringBuilder s = new StringBuilder();
		// A view that is neither a TextView nor a ViewGroup yields an empty string.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) s.append(texts(((ViewGroup) view).getChildAt(i)));
		return s.toString();
	}
}
