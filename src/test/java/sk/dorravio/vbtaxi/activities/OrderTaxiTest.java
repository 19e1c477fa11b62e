/*
 * Exercises ordering a taxi on the main screen through its map, address field and tabbed order
 * panel, against the host's dispatch test server. Most tests call start(), which launches the app
 * into the activity field and waits for the located pick-up address. The tests then act through
 * helpers that move the map camera, pick suggestions, drive the date and time dialogs, swipe rows
 * out of the gesture lists or fill and send the order. Assertions read the last PUT order
 * parameters and the server's newest ride, and waits poll with a 5000 ms cap because geocoding and
 * requests run asynchronously. Two tests swap in a shadow Geocoder that fails on demand or a
 * throwaway HTTP server.
 */
package sk.dorravio.vbtaxi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;
import com.thesurix.gesturerecycler.GestureAdapter;

import dispatch.DispatchServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import sk.dorravio.vbtaxi.AppHost;
import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.data.AutocompleteAddress;
import sk.dorravio.vbtaxi.data.Destination;
import sk.dorravio.vbtaxi.data.Settings;
import sk.dorravio.vbtaxi.data.Voucher;
import sk.dorravio.vbtaxi.services.OrderService;

/** Job 8: ordering a taxi from the main screen's map and order panel. */
public class OrderTaxiTest extends AppHost {

	/**
	 * The error text that both name and phone show when the order is sent with them empty.
	 */
	private static final String REQUIRED = "This field is required";

	/**
	 * Set by start() or directly by a test; every view helper reads from it, so it must be set
	 * before they are called.
	 */
	private OrderActivity activity;

	@Test
	public void pickUpByMapAndGpsButton() {
		start();
		// Dragging to new coordinates fills both the address field and the panel's pick-up field
		// with the street found for that point.
		moveMap(48.1540, 17.1110);
		waitForAddress("Šancová 1");
		assertEquals("Šancová 1", text(R.id.order_panel_address_pick_field));
		// The GPS button moves the camera back to the device location, so the pick-up and the
		// camera latitude return to it.
		view(R.id.order_map_overlay_gps_view).performClick();
		waitForAddress("Obchodná 1");
		assertEquals(48.1467, map(activity).getCameraPosition().target.latitude, 1e-6);
	}

	@Test
	@Config(shadows = FlakyGeocoder.class)
	public void geocodingErrorDialogStopsOnceTheGeocoderWorksAgain() {
		// Reset first because the field is static and outlives each test.
		FlakyGeocoder.failures = 0;
		activity = startApp();
		waitForAddress("Šancová 1");
		// Failures are armed only now, after the first address resolved, so the lookups made
		// during the five moves below throw and lead to the error dialog.
		FlakyGeocoder.failures = 5;
		for (int i = 1; i <= 5; i++) {
			moveMap(48.15 + i / 1000.0, 17.11);
			idle(200);
		}
		Dialog error = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.order_dialog_error_reverse_geocoding_message), text(error, R.id.message));
		// Confirming dismisses the error, and the next move succeeds once the failures are used
		// up; assertSame proves that no new dialog opened after that.
		error.findViewById(R.id.positive_button).performClick();
		moveMap(48.16, 17.11);
		waitForAddress("Šancová 1");
		assertSame(error, ShadowDialog.getLatestDialog());
	}

	@Test
	public void addressAnswerAfterTheMapIsGoneIsDropped() {
		start();
		List<Runnable> geocoding = new ArrayList<>();
		// Queues the geocoding task instead of running it, so its answer can be delivered after
		// the screen is gone.
		ShadowPausedAsyncTask.overrideExecutor(geocoding::add);
		moveMap(48.30, 17.50);
		// The held geocoding runs only after the activity is destroyed; the test passes if
		// handling that late answer throws nothing during the idle.
		leave();
		geocoding.forEach(Runnable::run);
		idle(300);
	}

	@Test
	public void typedStreetIsCompletedAndGeocoded() {
		start();
		AutoCompleteTextView field = view(R.id.order_address_field);
		// The chosen suggestion fills in the street followed by a space, ready for the house
		// number appended next.
		pick(field, "Šanc", "Šancová");
		assertEquals("Šancová ", field.getText().toString());
		field.append("5");
		// The keyboard's search action geocodes the typed text and moves the camera to the result.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForAddress("Šancová 1");
		assertEquals(48.1540, map(activity).getCameraPosition().target.latitude, 1e-6);

		field.setText("Neznáma 7");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// An address that cannot be found keeps the typed text, clears the panel's pick-up field
		// and gives only a toast as notice.
		waitUntil(() -> "The address could not be found".equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals("Neznáma 7", field.getText().toString());
		assertEquals("", text(R.id.order_panel_address_pick_field));
	}

	@Test
	public void landmarkAndFavouriteAsPickUp() throws Exception {
		start();
		// A landmark suggestion puts the camera on the landmark's own position rather than on a
		// geocoded street.
		pick(view(R.id.order_address_field), "Eurov", "Eurovea");
		waitForAddress("Eurovea");
		assertEquals(48.1405, map(activity).getCameraPosition().target.latitude, 1e-6);

		// The favourites screen answers with the place picked there.
		view(R.id.order_map_overlay_favorites_view).performClick();
		Intent favourites = shadowOf(activity).getNextStartedActivity();
		assertEquals(FavoritesActivity.class.getName(), favourites.getComponent().getClassName());
		// The activity goes through pause and stop before the result arrives and through restart,
		// start and resume afterwards, so the result is handled in the lifecycle state that
		// surrounds a real child screen.
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnStop(activity);
		// The favourite's name becomes the address text and its coordinates the pick-up point, and
		// the order then carries both.
		shadowOf(activity).receiveResult(favourites, Activity.RESULT_OK,
				new Intent().putExtra("name", "Home").putExtra("lat", 48.1525).putExtra("lng", 17.1195));
		instrumentation.callActivityOnRestart(activity);
		instrumentation.callActivityOnStart(activity);
		instrumentation.callActivityOnResume(activity);
		waitForAddress("Home");
		send("Eva", "+421905123456");
		assertEquals("Home", sent().get("address"));
		assertEquals("48.1525", sent().get("latitude"));
	}

	@Test
	public void sentOrderCarriesParameters() {
		start();
		setText(R.id.order_panel_name_field, "Eva Malá");
		setText(R.id.order_panel_phone_field, "+421 905 123 456");
		setText(R.id.order_panel_note_field, "Two suitcases");
		view(R.id.order_panel_car_type_field).performClick();
		ViewGroup options = ShadowDialog.getLatestDialog().findViewById(R.id.car_options);
		// The car type dialog lists three options; the second is picked, and the order then sends
		// its lower-case key rather than the shown label.
		assertEquals(3, options.getChildCount());
		options.getChildAt(1).performClick();
		assertEquals("Combi", text(R.id.order_panel_car_type_field));

		Calendar day = Calendar.getInstance();
		// A day in the past must be refused with a toast while the time dialog stays open.
		day.add(Calendar.DAY_OF_MONTH, -1);
		Dialog time = pickTime(day, 10, 30);
		assertEquals("The time must be in the future", ShadowToast.getTextOfLatestToast());
		assertTrue(time.isShowing());
		// Choosing as soon as possible closes the refused time dialog; adding 2 days then moves
		// the day from yesterday to tomorrow.
		time.findViewById(R.id.order_timepicker_button_asap).performClick();
		day.add(Calendar.DAY_OF_MONTH, 2);
		pickTime(day, 10, 30);
		// The shown time uses dd.MM.yyyy HH:mm, while the sent value uses yyyy-MM-dd HH:mm:ss,
		// both built with the default locale and time zone.
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(day.getTime()) + " 10:30", text(R.id.order_panel_time_field));

		view(R.id.order_panel_main_button_send_order).performClick();
		waitUntil(() -> server.lastParams("PUT", "order") != null, 5000);
		Map<String, String> p = sent();
		assertEquals("Eva Malá", p.get("name"));
		assertEquals("+421 905 123 456", p.get("phone"));
		assertEquals("Two suitcases", p.get("note"));
		assertEquals("combi", p.get("car_type"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " 10:30:00", p.get("time"));
		assertEquals("Obchodná 1", p.get("address"));
		DispatchServer.Ride ride = lastRide();
		// A new ride is stored with status asleep, and its phone is kept with the spaces of the
		// typed number removed.
		assertEquals("asleep", ride.status);
		assertEquals("+421905123456", ride.phone);
		assertEquals("combi", ride.carType);
	}

	@Test
	public void pastTimeLeftWithBackIsNotSent() {
		start();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		// Cancelling the time dialog after the past day was refused leaves the time unset, which
		// the order sends as an empty string.
		pickTime(day, 10, 30).cancel();
		assertEquals("As soon as possible", text(R.id.order_panel_time_field));
		setText(R.id.order_panel_name_field, "Eva");
		setText(R.id.order_panel_phone_field, "+421905123456");
		view(R.id.order_panel_main_button_send_order).performClick();
		waitUntil(() -> sent() != null, 5000);
		assertEquals("", sent().get("time"));
	}

	@Test
	public void destinationPickedOnMapIsListedSwipedAwayAndSent() {
		start();
		addDestination(48.1440, 17.1240, "Karadžičova 1");
		addDestination(48.1640, 17.1430, "Vajnorská 1");
		// Adding destinations must not change the pick-up address field.
		assertEquals("Obchodná 1", text(R.id.order_address_field));
		assertEquals(List.of("Karadžičova 1", "Vajnorská 1"), destinations());

		// Swiping away the first row removes that destination and leaves only the second one.
		swipe(R.id.order_panel_destinations_list, 0);
		assertEquals(List.of("Vajnorská 1"), destinations());
		send("Eva", "+421905123456");
		// Destinations are sent as one serialized value, so only containment is checked; the
		// server's ride holds exactly one drop-off.
		assertTrue(sent().get("destinations").contains("Vajnorská 1"));
		assertEquals(1, lastRide().dropOffs.size());
		assertEquals("Vajnorská 1", lastRide().dropOffs.get(0).name);
	}

	@Test
	public void destinationConfirmedBeforeOneIsPickedAsksForThePlace() {
		start();
		tab(1);
		view(R.id.order_panel_destinations_add_button).performClick();
		// Confirming straight after add, before any map move, keeps the add view open and shows a
		// hint instead of adding an empty destination.
		view(R.id.order_panel_main_button_add_destination).performClick();
		idle(100);
		assertEquals(View.VISIBLE, view(R.id.order_panel_add_destination_view).getVisibility());
		assertEquals("Move the map to choose the place.", this.<TextView>dialogView(R.id.message).getText().toString());
		assertTrue(destinations().isEmpty());
	}

	@Test
	public void vouchersAddedCheckedRemovedAndSent() {
		start();
		tab(2);
		// Each refused code keeps the dialog open with an error on its field, so the same field is
		// reused for the next try.
		EditText code = voucherDialog("NIKDY");
		waitUntil(() -> "Unknown voucher code.".equals(String.valueOf(code.getError())), 5000);
		enterVoucher(code, "JESEN5");
		waitUntil(() -> "This voucher has already been used.".equals(String.valueOf(code.getError())), 5000);
		enterVoucher(code, "LETO15");
		waitUntil(() -> vouchers().size() == 1, 5000);
		assertEquals("Voucher added", ShadowToast.getTextOfLatestToast());
		voucherDialog("VITAJTE");
		waitUntil(() -> vouchers().size() == 2, 5000);
		// Codes are compared ignoring case, and the duplicate error is set at once, before any
		// wait for the server.
		EditText again = voucherDialog("leto15");
		assertEquals("This voucher has already been added", String.valueOf(again.getError()));
		assertEquals(List.of("LETO15", "VITAJTE"), vouchers());

		swipe(R.id.order_panel_vouchers_list, 0);
		assertEquals(List.of("VITAJTE"), vouchers());
		send("Eva", "+421905123456");
		// Vouchers are sent as a JSON array holding the codes that remain.
		assertEquals("[\"VITAJTE\"]", sent().get("vouchers"));
		assertEquals("VITAJTE", lastRide().vouchers.get(0).code);
	}

	@Test
	public void voucherAnswerAfterTheTabIsGoneIsDropped() {
		start();
		tab(2);
		voucherDialog("LETO15");
		// The screen is destroyed while the voucher check is in flight; the test passes if the
		// late answer is handled without throwing.
		leave();
		waitUntil(() -> server.lastParams("PUT", "voucher") != null, 5000);
		idle(300);
	}

	@Test
	public void sendIsRefusedWithoutNamePhoneOrAddress() {
		start();
		tab(1);
		// Sending from tab 1 with no name or phone puts errors on both fields and switches the
		// pager back to the first page, where those fields are.
		view(R.id.order_panel_main_button_send_order).performClick();
		idle(300);
		assertEquals(REQUIRED, String.valueOf(this.<EditText>view(R.id.order_panel_name_field).getError()));
		assertEquals(REQUIRED, String.valueOf(this.<EditText>view(R.id.order_panel_phone_field).getError()));
		assertEquals(0, this.<ViewPager>view(R.id.pager).getCurrentItem());

		setText(R.id.order_panel_name_field, "Eva");
		setText(R.id.order_panel_phone_field, "+421905123456");
		// With name and phone filled, a cleared address blocks sending without field errors, and
		// confirming the empty address asks for a map move.
		view(R.id.order_address_clear).performClick();
		view(R.id.order_panel_main_button_send_order).performClick();
		idle(300);
		assertNull(this.<EditText>view(R.id.order_panel_name_field).getError());
		assertNull(server.lastParams("PUT", "order"));
		view(R.id.order_panel_main_button_confirm_address).performClick();
		assertEquals("Move the map to choose the place.", this.<TextView>dialogView(R.id.message).getText().toString());
	}

	@Test
	public void blockedPhoneIsUnblockedByPinAndOrderSent() {
		start();
		setText(R.id.order_panel_name_field, "Eva");
		// The server treats this number as blocked, so the order is refused and a dialog offers to
		// unblock it.
		setText(R.id.order_panel_phone_field, "+421900666666");
		view(R.id.order_panel_main_button_send_order).performClick();
		waitUntil(() -> server.lastParams("PUT", "order") != null && ShadowDialog.getLatestDialog().findViewById(R.id.phone) != null, 5000);
		Dialog phoneDialog = ShadowDialog.getLatestDialog();
		assertTrue(text(phoneDialog, R.id.message).contains("+421900666666 is blocked"));
		assertEquals("+421900666666", text(phoneDialog, R.id.phone));
		phoneDialog.findViewById(R.id.positive_button).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.pin_code) != null, 5000);
		// Agreeing makes the app ask the server to text a PIN to that phone.
		assertEquals("+421900666666", server.lastParams("PUT", "unblock_token").get("phone"));

		Dialog pinDialog = ShadowDialog.getLatestDialog();
		assertTrue(text(pinDialog, R.id.message).startsWith("We have sent a PIN code by SMS"));
		((EditText) pinDialog.findViewById(R.id.pin_code)).setText("99999");
		// A wrong PIN gives a toast and creates no ride for the phone.
		pinDialog.findViewById(R.id.positive_button).performClick();
		waitUntil(() -> "The PIN code is not correct.".equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertTrue(server.rides().stream().noneMatch(r -> "+421900666666".equals(r.phone)));
		((EditText) pinDialog.findViewById(R.id.pin_code)).setText(server.smsCode("+421900666666"));
		// The server keeps the code it texted, so the test reads it back; the correct PIN sends
		// the order and closes the dialog.
		pinDialog.findViewById(R.id.positive_button).performClick();
		waitUntil(() -> "+421900666666".equals(lastRide().phone), 5000);
		assertFalse(pinDialog.isShowing());
	}

	@Test
	public void blockedAnswerWithoutItsTextStillAsksForThePhone() throws Exception {
		start();
		// Port 0 lets the system choose a free port, and every /api/ request gets a blocked answer
		// with no message text.
		HttpServer blocking = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		blocking.createContext("/api/", exchange -> {
			byte[] body = "{\"success\":false,\"blocked\":true}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		blocking.start();
		// Points the app at this server; finally stops the server even if the wait fails.
		Settings.baseUrl = "http://127.0.0.1:" + blocking.getAddress().getPort();
		try {
			setText(R.id.order_panel_name_field, "Eva");
			setText(R.id.order_panel_phone_field, "+421905123456");
			view(R.id.order_panel_main_button_send_order).performClick();
			waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.phone) != null, 5000);
		} finally {
			blocking.stop(0);
		}
		// The phone dialog still shows the typed number when the answer had no message.
		assertEquals("+421905123456", text(ShadowDialog.getLatestDialog(), R.id.phone));
	}

	@Test
	public void activeOrderDestinationsAreSavedAndPolledBack() {
		start();
		send("Eva", "+421905123456");
		int id = lastRide().id;
		// Starting OrderService makes the app follow the active order, which shows the status
		// view.
		Robolectric.buildService(OrderService.class).create();
		waitUntil(() -> view(R.id.order_status_view).getVisibility() == View.VISIBLE, 5000);

		addDestination(48.1440, 17.1240, "Karadžičova 1");
		// With an active order, a new destination is saved on the server by a POST carrying the
		// order's id, and it is also marked on the map.
		waitUntil(() -> server.ride(id).dropOffs.size() == 1, 5000);
		assertEquals(String.valueOf(id), server.lastParams("POST", "order").get("order_id"));
		assertEquals("Karadžičova 1", server.ride(id).dropOffs.get(0).name);
		assertTrue(map(activity).getMarkers().stream().anyMatch(m -> "Karadžičova 1".equals(m.getTitle())));

		// After 5000 ms of clock time the list is expected to hold the server's copy of the
		// drop-off, recognised by its server id.
		advance(5000);
		int dropId = server.ride(id).dropOffs.get(0).id;
		waitUntil(() -> destinationList().size() == 1 && destinationList().get(0).id == dropId, 5000);
		swipe(R.id.order_panel_destinations_list, 0);
		// Swiping it away deletes the drop-off on the server and removes its marker from the map.
		waitUntil(() -> server.ride(id).dropOffs.isEmpty(), 5000);
		assertTrue(map(activity).getMarkers().stream().noneMatch(m -> "Karadžičova 1".equals(m.getTitle())));
	}

	/* Helpers */

	/** The host's geocoder failing while failures are left, then answering one street. */
	@Implements(Geocoder.class)
	public static class FlakyGeocoder {
		/**
		 * Count of lookups still to fail; it is static because the test cannot reach the shadow
		 * instance Robolectric creates, so it sets the count through the class.
		 */
		static int failures;

		@Implementation
		protected static boolean isPresent() {
			// Reports a geocoder as present, so the app uses the lookup below.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
			if (failures > 0) {
				// Each failing call uses up one failure.
				failures--;
				throw new IOException("no answer");
			}
			// Returns one address line with the city after a comma; the tests expect only the
			// street part in the address field.
			Address address = new Address(Locale.ROOT);
			address.setAddressLine(0, "Šancová 1, Bratislava");
			return List.of(address);
		}
	}

	/** Closes the screen as the system does on leaving or turning it, which detaches its fragments. */
	private void leave() {
		// Pause, stop and destroy follow the lifecycle order; the decor view is then removed from
		// the window manager so that none of the screen's views stay attached.
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnStop(activity);
		instrumentation.callActivityOnDestroy(activity);
		activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
	}

	private void start() {
		activity = startApp();
		// The located pick-up address appearing shows that start-up loading has finished.
		waitForAddress("Obchodná 1");
	}

	private void waitForAddress(String address) {
		waitUntil(() -> address.equals(text(R.id.order_address_field)), 5000);
	}

	/** Moves the map as a user's drag does; the app reacts once the camera is idle. */
	private void moveMap(double lat, double lng) {
		// Every move uses zoom 18; the short idle lets the camera-idle handling run.
		map(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 18));
		idle(100);
	}

	/** Types into the address field and clicks the suggestion with the given name. */
	private void pick(AutoCompleteTextView field, String typed, String name) {
		// The field is focused and allowed to settle before typing, then the adapter is polled
		// until the named suggestion is loaded.
		field.requestFocus();
		idle(300);
		field.setText(typed);
		ListAdapter adapter = field.getAdapter();
		waitUntil(() -> position(adapter, name) >= 0, 5000);
		int i = position(adapter, name);
		// Calls the item listener directly with a real row view, passing the same index as both
		// position and id.
		field.getOnItemClickListener().onItemClick(null, adapter.getView(i, null, (ViewGroup) field.getParent()), i, i);
		idle(100);
	}

	private static int position(ListAdapter adapter, String name) {
		// Returns the first match; -1 means the name is not loaded yet, which the wait in pick
		// keeps polling on.
		for (int i = 0; i < adapter.getCount(); i++) if (((AutocompleteAddress) adapter.getItem(i)).name.equals(name)) return i;
		return -1;
	}

	private void addDestination(double lat, double lng, String address) {
		// Opens the destinations tab in add mode, moves the map to the point and confirms only
		// once the address field shows the expected street.
		tab(1);
		view(R.id.order_panel_destinations_add_button).performClick();
		moveMap(lat, lng);
		waitForAddress(address);
		view(R.id.order_panel_main_button_add_destination).performClick();
		idle(300);
	}

	private List<Destination> destinationList() {
		return adapterData(R.id.order_panel_destinations_list);
	}

	private List<String> destinations() {
		List<String> names = new ArrayList<>();
		for (Destination d : destinationList()) names.add(d.name);
		return names;
	}

	private List<String> vouchers() {
		List<String> codes = new ArrayList<>();
		for (Object v : adapterData(R.id.order_panel_vouchers_list)) codes.add(((Voucher) v).code);
		return codes;
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> adapterData(int listId) {
		// Reads the gesture adapter's own data list, so the result reflects swipes and server
		// refreshes.
		return ((GestureAdapter<T, ?>) this.<RecyclerView>view(listId).getAdapter()).getData();
	}

	/** Opens the add-voucher dialog and confirms the code; returns the dialog's code field. */
	private EditText voucherDialog(String code) {
		view(R.id.order_panel_vouchers_add_button).performClick();
		EditText field = dialogView(R.id.voucher_code);
		enterVoucher(field, code);
		return field;
	}

	private static void enterVoucher(EditText field, String code) {
		field.setText(code);
		// The positive button is looked up from the field's root view, which belongs to the
		// dialog's window.
		field.getRootView().findViewById(R.id.positive_button).performClick();
	}

	/** Picks a date in the date dialog and a time in the time dialog; returns the time dialog. */
	private Dialog pickTime(Calendar day, int hour, int minute) {
		view(R.id.order_panel_time_field).performClick();
		// Calendar.MONTH is zero-based, as DatePicker.updateDate expects.
		this.<DatePicker>dialogView(R.id.order_datepicker).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		this.<Button>dialogView(R.id.order_datepicker_button_continue).performClick();
		// Continuing replaces the date dialog with the time dialog, which is now the latest one.
		Dialog dialog = ShadowDialog.getLatestDialog();
		TimePicker picker = dialog.findViewById(R.id.order_timepicker);
		picker.setHour(hour);
		picker.setMinute(minute);
		dialog.findViewById(R.id.order_timepicker_button_confirm).performClick();
		return dialog;
	}

	/** A horizontal swipe across the list's row, as a finger makes it. */
	private void swipe(int listId, int position) {
		RecyclerView list = view(listId);
		View row = list.getLayoutManager().findViewByPosition(position);
		// The touch starts 10 px in from the row's left edge, at its vertical middle.
		float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves of a tenth of the list width each, 10 ms apart, carry the finger one full
			// width to the right; a width of 1000 px gives steps of 100 px.
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x + i * list.getWidth() / 10f, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x + list.getWidth(), y, 0));
		// Advancing 1000 ms lets the swipe-out animation end before the adapter is read.
		advance(1000);
		idle(300);
	}

	private void tab(int index) {
		this.<TabLayout>view(R.id.order_panel_tab_layout).getTabAt(index).select();
		idle(100);
	}

	private void send(String name, String phone) {
		setText(R.id.order_panel_name_field, name);
		setText(R.id.order_panel_phone_field, phone);
		view(R.id.order_panel_main_button_send_order).performClick();
		// Waits for a ride whose phone equals the typed one with spaces removed, so an earlier
		// ride cannot satisfy the wait.
		waitUntil(() -> server.lastParams("PUT", "order") != null && !server.rides().isEmpty() && lastRide().phone.equals(phone.replace(" ", "")), 5000);
		idle(300);
	}

	private Map<String, String> sent() {
		return server.lastParams("PUT", "order");
	}

	private DispatchServer.Ride lastRide() {
		List<DispatchServer.Ride> rides = server.rides();
		// The newest ride is last; an empty list throws here.
		return rides.get(rides.size() - 1);
	}

	private void setText(int id, String text) {
		this.<EditText>view(id).setText(text);
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	private <T extends View> T dialogView(int id) {
		// Reads only from the latest dialog, so callers must use it right after that dialog opens.
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
