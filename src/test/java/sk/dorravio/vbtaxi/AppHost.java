package sk.dorravio.vbtaxi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;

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
		java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
		bus.setAccessible(true);
		bus.set(null, null);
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

	/** Logs in through the app's own token call, as LoginActivity does. */
	protected void logIn(String user, String password) {
		Encryption.init(null);
		RestClient.instance.apiCall(Request.Method.GET, "token", new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject r) {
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
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition != null && condition.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
		return condition == null || condition.getAsBoolean();
	}

	/** Moves the main looper's clock on, running what was posted for that time (polling, timers). */
	protected static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
