package sk.dorravio.vbtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import androidx.core.util.Pair;

import dispatch.DispatchServer;
import host.Start;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sk.dorravio.vbtaxi.activities.OrderActivity;
import sk.dorravio.vbtaxi.data.ActiveOrders;
import sk.dorravio.vbtaxi.data.CarTypes;
import sk.dorravio.vbtaxi.data.Data;
import sk.dorravio.vbtaxi.data.Favorites;
import sk.dorravio.vbtaxi.data.Landmarks;
import sk.dorravio.vbtaxi.data.Settings;
import sk.dorravio.vbtaxi.data.User;
import sk.dorravio.vbtaxi.utils.Encryption;
import sk.dorravio.vbtaxi.utils.RestClient;

/**
 * Base of the tests: a fresh dispatch stand-in per test, the app's static state as a new process
 * has it, and the start's host set-up (location, permissions, geocoder) for launching the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

	protected DispatchServer server;

	@Before
	public void startServer() throws Exception {
		// Clearing EventBus's private default instance makes getDefault() build a new bus, so
		// activities from an earlier test get no events. The name of this private field belongs to
		// the library; if it changes, every test fails here.
		java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
		bus.setAccessible(true);
		bus.set(null, null);
		// Static fields survive from test to test in one JVM. Each is set back to what a fresh
		// process starts with.
		Settings.initialized = false;
		User.id = User.token = User.email = User.name = User.credit = User.distance = null;
		User.changed = false;
		ActiveOrders.arrayList.clear();
		ActiveOrders.checked = ActiveOrders.updateAll = ActiveOrders.loginExpired = false;
		CarTypes.list.clear();
		Favorites.arrayList.clear();
		Favorites.hash = null;
		Landmarks.arrayList.clear();
		Landmarks.hash = null;
		Data.orderRepeat = null;
		server = new DispatchServer();
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Launches the launcher activity as the start does and lets its start-up calls finish. */
	protected OrderActivity startApp() {
		OrderActivity activity = (OrderActivity) Start.launch(server);
		idle(1500);
		return activity;
	}

	/** Clicks the drawer item and returns the intent of the screen it started. */
	protected static Intent fromDrawer(OrderActivity activity, int item) {
		NavigationView navigation = activity.findViewById(R.id.nav_view);
		navigation.getMenu().performIdentifierAction(item, 0);
		// getNextStartedActivity takes the intent off the queue, so a second call returns the next
		// intent or null.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	/** Starts the screen the intent names, as the system does, and lets its start-up calls finish. */
	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		// This fails at once when the intent names another screen, before any activity is built.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() runs the activity through create, start, resume and visible.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle(300);
		return activity;
	}

	/** The map that the screen's MapView hands out. */
	protected static GoogleMap map(Activity activity) {
		// The map arrives in a callback on the main looper; idle(0) lets that callback run before
		// the slot is read.
		GoogleMap[] map = new GoogleMap[1];
		((MapView) activity.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
		idle(0);
		return map[0];
	}

	/** Logs in through the app's own token call, as LoginActivity does. */
	protected void logIn(String user, String password) {
		// This must run before encryptRSA below.
		Encryption.init(null);
		RestClient.instance.apiCall(Request.Method.GET, "token", new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject r) {
				// optString gives "" for a missing field, so a thin answer still logs in with
				// empty values.
				User.login(r.optString("user_id"), r.optString("token"), r.optString("email"), r.optString("name"), r.optString("credit"), r.optString("distance"), true);
			}
		}, null, new Pair<>("username_or_email", user), new Pair<>("password", Encryption.encryptRSA(password)));
		waitUntil(User::isLogged, 5000);
	}

	/** Runs the main looper for about the given time, so server and geocoder answers arrive. */
	protected static void idle(long millis) {
		loop(null, millis);
	}

	/** Runs the main looper until the condition holds; fails after the timeout. */
	protected static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
		if (!loop(condition, timeoutMillis)) throw new AssertionError("timed out waiting");
	}

	private static boolean loop(BooleanSupplier condition, long millis) {
		try {
			return Start.waitFor(condition, millis);
		} catch (InterruptedException e) {
			// An interruption becomes a test failure, so callers need no throws clause.
			throw new AssertionError(e);
		}
	}

	/** Moves the main looper's clock on, running what was posted for that time (polling, timers). */
	protected static void advance(long millis) {
		// Unlike idle, this moves the looper's fake clock, so delayed posts due in that span run
		// without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
