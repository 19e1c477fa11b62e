/*
 * Opens each screen reachable from the main order screen, checks what it loads from the dispatch
 * server, and hands its result back to the caller. fromDrawer clicks a menu item and takes the
 * intent it started, open builds that activity, and returnResult pauses the caller, delivers the
 * finished screen's result and resumes it, the order in which the caller reacts to changed
 * settings, a repeated ride or a picked favourite. Most tests log in first through the token call,
 * since the profile, cards, rides and favourites screens work on the user's own data.
 */
package sk.dorravio.vbtaxi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.volley.Request;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import dispatch.DispatchServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sk.dorravio.vbtaxi.AppHost;
import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.data.ActiveOrders;
import sk.dorravio.vbtaxi.data.Favorite;
import sk.dorravio.vbtaxi.data.Favorites;
import sk.dorravio.vbtaxi.data.Settings;
import sk.dorravio.vbtaxi.data.User;
import sk.dorravio.vbtaxi.services.OrderService;
import sk.dorravio.vbtaxi.utils.RestClient;

/** The screens opened from the main screen's drawer (and the discounts tab), each from its caller. */
public class DrawerScreensTest extends AppHost {

	@Test
	public void profileShowsTheServersCopyOfTheUser() {
		OrderActivity activity = startApp();
		logIn("jozef", "heslo123");
		// Overwriting the stored credit makes the check below pass only once the screen has loaded
		// the server's value.
		User.credit = "0.00"; // a stale stored copy
		ProfileActivity profile = open(ProfileActivity.class, fromDrawer(activity, R.id.nav_profile));
		waitUntil(() -> text(profile, R.id.profile_text_credit).equals("12.50 €"), 5000);
		assertEquals("Jozef Novák", text(profile, R.id.profile_text_name));
		assertEquals("jozef.novak@example.com", text(profile, R.id.profile_text_email));
		assertEquals("184.3 km", text(profile, R.id.profile_text_distance));
	}

	@Test
	public void creditCardsListTheUsersCardsWithTheMainOneMarked() {
		OrderActivity activity = startApp();
		logIn("jozef", "heslo123");
		CreditCardsActivity cards = open(CreditCardsActivity.class, fromDrawer(activity, R.id.nav_credit_cards));
		ListView list = cards.findViewById(R.id.list_credit_cards);
		waitUntil(() -> list.getAdapter() != null, 5000);
		assertEquals(2, list.getAdapter().getCount());
		// getView builds each row straight from the adapter, whatever the ListView has laid out.
		View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
		assertEquals("Visa", text(first, R.id.credit_card_brand));
		assertEquals("**** **** **** 4242", text(first, R.id.credit_card_number));
		// Only the main card shows its marker; the second card has it gone, not just invisible.
		assertEquals(View.VISIBLE, first.findViewById(R.id.credit_card_main).getVisibility());
		assertEquals("Mastercard", text(second, R.id.credit_card_brand));
		assertEquals(View.GONE, second.findViewById(R.id.credit_card_main).getVisibility());
	}

	@Test
	public void discountsInfoOpensFromDrawerAndFromDiscountsTab() {
		OrderActivity activity = startApp();
		DiscountsActivity discounts = open(DiscountsActivity.class, fromDrawer(activity, R.id.nav_discounts));
		assertEquals(discounts.getString(R.string.discounts_app_bar_title), discounts.getSupportActionBar().getTitle());
		// The discounts button on the order panel starts the same screen.
		activity.findViewById(R.id.order_panel_discounts_button).performClick();
		open(DiscountsActivity.class, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void settingsAreSavedAndTheMapTypeAppliedOnReturn() {
		OrderActivity activity = startApp();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map(activity).getMapType());
		Intent request = fromDrawer(activity, R.id.nav_settings);
		SettingsActivity settings = open(SettingsActivity.class, request);
		// Satellite is chosen, the route switch turned off and the GPS box clicked before leaving.
		settings.findViewById(R.id.settings_map_type_satellite).performClick();
		settings.findViewById(R.id.settings_switch_route).performClick();
		settings.findViewById(R.id.settings_checkbox_gps).performClick();
		// Back finishes the screen with its result; returnResult hands it to the caller, which
		// applies the map type.
		settings.onBackPressed();
		returnResult(activity, request, settings);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(activity).getMapType());
		assertFalse(Settings.routeEnabled());
		assertFalse(Settings.shouldAskAboutGPS());

		// Settings.init (a new process) reads them back and the screen shows them.
		Settings.init(activity);
		// Reopened with the same intent, the screen must show satellite and route off, and the GPS
		// box checked but disabled.
		SettingsActivity again = open(SettingsActivity.class, request);
		assertTrue(((CompoundButton) again.findViewById(R.id.settings_map_type_satellite)).isChecked());
		assertFalse(((CompoundButton) again.findViewById(R.id.settings_switch_route)).isChecked());
		CompoundButton gps = again.findViewById(R.id.settings_checkbox_gps);
		assertTrue(gps.isChecked());
		assertFalse(gps.isEnabled());
	}

	@Test
	public void routeIsDrawnOnlyWhileTheSettingIsOn() {
		OrderActivity activity = startApp();
		// This intent is only used to hand RESULT_OK back later; logging in happens through logIn.
		Intent login = fromDrawer(activity, R.id.nav_login);
		logIn("jozef", "heslo123");
		// The order is created straight through the REST client with one destination, without the
		// order screen.
		RestClient.instance.apiCall(Request.Method.PUT, "order", r -> {}, null, new Pair<>("name", "Jozef"),
				new Pair<>("phone", "+421900111222"), new Pair<>("address", "Obchodná 1"), new Pair<>("latitude", "48.1467"),
				new Pair<>("longitude", "17.1076"), new Pair<>("destinations", "[{\"address\":\"Eurovea\",\"lat\":48.1405,\"lng\":17.1218}]"));
		// The server's rides grow to 23; index 22 is this new order.
		waitUntil(() -> server.rides().size() == 23, 5000);
		// The car comes from the airport, so it is still on its way when the setting changes.
		server.assignCar(server.rides().get(22).id, 5);
		// Handing back the login result makes the order screen pick up the active order and
		// request the service.
		returnResult(activity, login, Activity.RESULT_OK, null);
		waitUntil(ActiveOrders::exist, 5000);
		assertEquals(OrderService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		Robolectric.buildService(OrderService.class).create();
		GoogleMap map = map(activity);
		// With the route setting on, the order request carries route=1 and one polyline is drawn.
		waitUntil(() -> map.getPolylines().size() == 1, 5000);
		assertEquals("1", server.lastParams("GET", "order").get("route"));

		Intent request = fromDrawer(activity, R.id.nav_settings);
		SettingsActivity settings = open(SettingsActivity.class, request);
		// Turning the route off: after the next tick the request carries route=0 and the line is
		// removed while the car is still approaching.
		settings.findViewById(R.id.settings_switch_route).performClick();
		settings.onBackPressed();
		returnResult(activity, request, settings);
		advance(5000);
		waitUntil(() -> map.getPolylines().isEmpty(), 5000);
		assertEquals("0", server.lastParams("GET", "order").get("route"));
		assertEquals("approaching_customer", ActiveOrders.getSingleOrder().status);
	}

	@Test
	public void priceListShowsTheServersPricesAndLinksTheFullList() {
		OrderActivity activity = startApp();
		PricelistActivity prices = open(PricelistActivity.class, fromDrawer(activity, R.id.nav_pricelist));
		ListView list = prices.findViewById(R.id.list_pricelist);
		waitUntil(() -> list.getAdapter() != null, 5000);
		// Five price rows, the first for boarding and the last for the minivan surcharge.
		assertEquals(5, list.getAdapter().getCount());
		View boarding = list.getAdapter().getView(0, null, list);
		assertEquals("Boarding", text(boarding, R.id.pricelist_item));
		assertEquals("2.00 €", text(boarding, R.id.pricelist_price));
		assertEquals("Minivan surcharge", text(list.getAdapter().getView(4, null, list), R.id.pricelist_item));
		prices.findViewById(R.id.pricelist_button_full).performClick();
		Intent browser = shadowOf(prices).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The full list opens in a browser at the server's URL with a fixed path and lang=en.
		assertEquals(server.url() + "/cennik?lang=en", browser.getDataString());
	}

	@Test
	public void myRidesPageOnToARideThatIsRatedAndRepeated() {
		OrderActivity activity = startApp();
		logIn("jozef", "heslo123");
		Intent ridesRequest = fromDrawer(activity, R.id.nav_my_rides);
		MyRidesActivity rides = open(MyRidesActivity.class, ridesRequest);
		ListView list = rides.findViewById(R.id.list_my_rides);
		// The first page shows 21 rows; scrolling to row 20 loads page 2, giving 23.
		waitUntil(() -> list.getCount() == 21, 5000);
		list.setSelection(20);
		waitUntil(() -> list.getCount() == 23, 5000);
		assertEquals("2", server.lastParams("GET", "order_history").get("page"));
		// Scrolling to row 22 requests page 3, yet the count stays 23 and the last row shows its
		// loading text.
		list.setSelection(22);
		waitUntil(() -> "3".equals(server.lastParams("GET", "order_history").get("page")), 5000);
		idle(300);
		assertEquals(23, list.getCount());
		assertEquals(View.VISIBLE, list.getAdapter().getView(22, null, list).findViewById(R.id.order_list_loading_text).getVisibility());

		View row = list.getAdapter().getView(1, null, list);
		// Row 1 opens the history screen, which names its ride by the order_id extra.
		list.performItemClick(row, 1, 1);
		Intent historyRequest = shadowOf(rides).getNextStartedActivity();
		OrderHistoryActivity history = open(OrderHistoryActivity.class, historyRequest);
		DispatchServer.Ride ride = server.ride(historyRequest.getIntExtra("order_id", 0));
		assertFalse(ride.rated);
		waitUntil(() -> !text(history, R.id.history_from).isEmpty(), 5000);
		assertEquals(text(row, R.id.order_from), text(history, R.id.history_from));
		assertEquals(text(row, R.id.order_to), text(history, R.id.history_to));
		// The history shows two destinations, a marker for each and one route line.
		assertEquals(2, ((ListView) history.findViewById(R.id.history_destinations)).getAdapter().getCount());
		assertEquals(2, map(history).getMarkers().size());
		assertEquals(1, map(history).getPolylines().size());

		history.findViewById(R.id.history_rate_button).performClick();
		Dialog rating = ShadowDialog.getLatestDialog();
		// Submitting without stars is refused with a toast; with driver 4 and overall 5 the rating
		// is saved, shown and the rate button hidden.
		rating.findViewById(R.id.positive_button).performClick();
		assertEquals(history.getString(R.string.order_toast_rating_stars_required), ShadowToast.getTextOfLatestToast());
		rating.findViewById(R.id.driver_rating_4).performClick();
		rating.findViewById(R.id.overall_rating_5).performClick();
		rating.findViewById(R.id.positive_button).performClick();
		waitUntil(() -> history.findViewById(R.id.history_rating).getVisibility() == View.VISIBLE, 5000);
		assertEquals(history.getString(R.string.order_toast_rating_saved), ShadowToast.getTextOfLatestToast());
		assertTrue(ride.rated);
		assertEquals(4, ride.ratingDriver);
		assertEquals(5, ride.ratingOverall);
		assertEquals(View.GONE, history.findViewById(R.id.history_rate_button).getVisibility());

		// Repeating is confirmed, then the history result passes through the rides screen to the
		// order screen, which takes the ride's pick-up name and position and one destination.
		shadowOf(history).clickMenuItem(R.id.history_repeat);
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		returnResult(rides, historyRequest, history);
		returnResult(activity, ridesRequest, rides);
		waitUntil(() -> text(activity, R.id.order_address_field).equals(ride.pickUp.name), 5000);
		LatLng camera = map(activity).getCameraPosition().target;
		assertEquals(ride.pickUp.lat, camera.latitude, 1e-6);
		assertEquals(ride.pickUp.lng, camera.longitude, 1e-6);
		RecyclerView destinations = activity.findViewById(R.id.order_panel_destinations_list);
		assertEquals(1, destinations.getAdapter().getItemCount());
	}

	@Test
	public void favouritesAreAddedRenamedDeletedAndOnePickedAsPickUp() {
		OrderActivity activity = startApp();
		// A new favourite is saved at the camera target, as the PUT poi check below shows.
		LatLng here = map(activity).getCameraPosition().target;
		activity.findViewById(R.id.order_map_overlay_favorites_view).performClick();
		// Without a login the favourites screen finishes at once and a toast asks to log in.
		assertTrue(open(FavoritesActivity.class, shadowOf(activity).getNextStartedActivity()).isFinishing());
		assertEquals(activity.getString(R.string.favorites_toast_login_required), ShadowToast.getTextOfLatestToast());

		logIn("jozef", "heslo123");
		activity.findViewById(R.id.order_map_overlay_favorites_view).performClick();
		Intent request = shadowOf(activity).getNextStartedActivity();
		FavoritesActivity favorites = open(FavoritesActivity.class, request);
		ListView list = favorites.findViewById(R.id.list_favorites);
		waitUntil(() -> list.getCount() == 2, 5000);

		shadowOf(favorites).clickMenuItem(R.id.favorite_add);
		submit(ShadowDialog.getLatestDialog(), "Gym");
		waitUntil(() -> list.getCount() == 3, 5000);
		assertEquals(String.valueOf(here.latitude), server.lastParams("PUT", "poi").get("lat"));
		assertEquals(String.valueOf(here.longitude), server.lastParams("PUT", "poi").get("lng"));

		// The third row's edit renames the just-added favourite.
		list.getAdapter().getView(2, null, list).findViewById(R.id.favorite_edit).performClick();
		submit(ShadowDialog.getLatestDialog(), "Gym Nivy");
		waitUntil(() -> names(list).equals("Home, Work, Gym Nivy"), 5000);

		// Deleting the first row needs confirmation and leaves the other two in order.
		list.getAdapter().getView(0, null, list).findViewById(R.id.favorite_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		waitUntil(() -> names(list).equals("Work, Gym Nivy"), 5000);
		assertEquals(favorites.getString(R.string.favorites_toast_favorite_deleted), ShadowToast.getTextOfLatestToast());

		// Picking the first remaining favourite returns it to the order screen, which moves the
		// camera to its coordinates.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		returnResult(activity, request, favorites);
		waitUntil(() -> text(activity, R.id.order_address_field).equals("Work"), 5000);
		LatLng camera = map(activity).getCameraPosition().target;
		assertEquals(48.1445, camera.latitude, 1e-6);
		assertEquals(17.1133, camera.longitude, 1e-6);
	}

	@Test
	public void deletingTheLastFavouriteLeavesNoneStored() {
		OrderActivity activity = startApp();
		logIn("jozef", "heslo123");
		activity.findViewById(R.id.order_map_overlay_favorites_view).performClick();
		ListView list = open(FavoritesActivity.class, shadowOf(activity).getNextStartedActivity()).findViewById(R.id.list_favorites);
		// Deletes from the top twice, each time after the count has dropped; shown copies count
		// because the lambda needs an effectively final value.
		for (int count = 2; count > 0; count--) {
			int shown = count;
			waitUntil(() -> list.getCount() == shown, 5000);
			list.getAdapter().getView(0, null, list).findViewById(R.id.favorite_delete).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		}
		waitUntil(() -> list.getCount() == 0, 5000);
		idle(300);
		// Reloading from storage after the list has emptied must give zero favourites.
		Favorites.load();
		assertEquals(0, Favorites.arrayList.size());
	}

	@Test
	public void screensReportAnUnreachableDispatch() throws Exception {
		OrderActivity activity = startApp();
		logIn("jozef", "heslo123");
		// With the server offline, each of the three screens must show the connection-error toast.
		server.setOnline(false);
		String error = activity.getString(R.string.common_toast_connection_error);
		for (int item : new int[] {R.id.nav_pricelist, R.id.nav_credit_cards, R.id.nav_my_rides}) {
			// Clearing the toasts first keeps the wait from matching the previous screen's toast.
			ShadowToast.reset();
			Intent intent = fromDrawer(activity, item);
			open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 5000);
		}
		// The history screen finishes itself when its ride cannot be loaded.
		OrderHistoryActivity history = open(OrderHistoryActivity.class, new Intent(activity, OrderHistoryActivity.class).putExtra("order_id", 1));
		waitUntil(history::isFinishing, 5000);
	}

	private static void returnResult(Activity caller, Intent request, Activity finished) {
		// The finished screen must be finishing; its result code and intent are read from its
		// shadow.
		assertTrue(finished.isFinishing());
		returnResult(caller, request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** The result reaches the caller, which comes back to the front. */
	private static void returnResult(Activity caller, Intent request, int resultCode, Intent data) {
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		// Pause, result, resume follows the system's order, so the caller handles the result
		// before onResume runs; idle then lets the resulting calls finish.
		instrumentation.callActivityOnPause(caller);
		shadowOf(caller).receiveResult(request, resultCode, data);
		instrumentation.callActivityOnResume(caller);
		idle(300);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Types the name into the dialog and confirms it; used both to add and to rename.
	 */
	private static void submit(Dialog dialog, String name) {
		((EditText) dialog.findViewById(R.id.name)).setText(name);
		dialog.findViewById(R.id.positive_button).performClick();
	}

	/**
	 * Joins the favourite names in list order with ", ", e.g. "Work, Gym Nivy".
	 */
	private static String names(ListView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			names.append(i > 0 ? ", " : "").append(((Favorite) list.getAdapter().getItem(i)).name);
		}
		return names.toString();
	}
}
