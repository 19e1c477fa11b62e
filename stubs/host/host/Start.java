package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import dispatch.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import sk.dorravio.vbtaxi.activities.OrderActivity;

/**
 * The start: the host's part of running the app here. It starts the dispatch stand-in, points the
 * app at it, gives Robolectric what a phone would have (a location in Bratislava, the permissions,
 * a geocoder), launches the launcher activity, prints what the screen shows and saves a screenshot
 * to target/start.png. Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class Start {

	@Test
	public void start() throws Exception {
		DispatchServer server = new DispatchServer();
		server.start();
		Activity activity = launch(server);
		waitFor(null, 4000);
		print(activity);
		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
		server.stop();
	}

	/** Points the app at the server, sets up the host and launches OrderActivity. */
	public static Activity launch(DispatchServer server) {
		System.setProperty("vbtaxi.baseUrl", server.url());
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS);
		LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(48.1467);
		location.setLongitude(17.1076);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).simulateLocation(location);
		return Robolectric.buildActivity(OrderActivity.class).setup().get();
	}

	/**
	 * Runs the main looper, so answers from the server and geocoder arrive, until the condition
	 * holds or, with none, for the given time; whether it holds.
	 */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition != null && condition.getAsBoolean()) return true;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
		return condition == null || condition.getAsBoolean();
	}

	private static void print(Activity activity) {
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		TextView address = activity.findViewById(sk.dorravio.vbtaxi.R.id.order_address_field);
		System.out.println("Pick-up address: " + (address == null ? "" : address.getText()));
		System.out.println("Visible texts:");
		printTexts(activity.getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
