/*
 * Checks what the main order screen does right after launch. It loads car types, landmarks and
 * previous destinations and fills the pick-up address from the device location, it shows the
 * logged-out state in the drawer and toolbar, and it sends the user to a no-connection screen
 * while the server is offline. The tests read the static lists in CarTypes and Landmarks and the
 * server's recorded requests, with waits capped at 5000 ms because loading is asynchronous.
 */
package sk.dorravio.vbtaxi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import sk.dorravio.vbtaxi.AppHost;
import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.data.CarTypes;
import sk.dorravio.vbtaxi.data.Landmarks;

public class OrderActivityStartTest extends AppHost {

	@Test
	public void startLoadsDataAndFillsPickUpFromLocation() {
		OrderActivity activity = startApp();
		TextView address = activity.findViewById(R.id.order_address_field);
		// The address field stays empty until the location has been turned into an address, so its
		// first non-empty text is the resolved pick-up.
		waitUntil(() -> address.getText().length() > 0, 5000);
		assertEquals("Obchodná 1", address.getText().toString());
		assertFalse(CarTypes.list.isEmpty());
		assertFalse(Landmarks.arrayList.isEmpty());
		assertNotNull(server.lastParams("GET", "previous_destinations"));
	}

	@Test
	public void startLoggedOutShowsLoginInDrawerAndStatusInToolbar() {
		OrderActivity activity = startApp();
		Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
		assertTrue(drawer.findItem(R.id.nav_login).isVisible());
		assertFalse(drawer.findItem(R.id.nav_logout).isVisible());
		assertFalse(drawer.findItem(R.id.nav_profile).isVisible());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_not_logged_in_text1).getVisibility());
		MenuItem status = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.user_status);
		assertTrue(status.isVisible());
		assertEquals("Not logged in", status.getTitle().toString());
	}

	@Test
	public void noConnectionScreenStaysUntilServerAnswers() {
		// Taking the server offline before launch makes the start-up connection check fail, and
		// that failure starts NoConnectionActivity.
		server.setOnline(false);
		OrderActivity activity = startApp();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(NoConnectionActivity.class.getName(), intent.getComponent().getClassName());

		NoConnectionActivity screen = Robolectric.buildActivity(NoConnectionActivity.class, intent).setup().get();
		screen.findViewById(R.id.button).performClick();
		// While the server is still offline, a retry only shows a toast and the screen stays open.
		waitUntil(() -> "Connection error, please try again".equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertFalse(screen.isFinishing());

		server.setOnline(true);
		screen.findViewById(R.id.button).performClick();
		// Once the server answers, a retry closes the screen; the recorded connection request is
		// the probe it sent.
		waitUntil(screen::isFinishing, 5000);
		assertNotNull(server.lastParams("GET", "connection"));

		// Returning RESULT_CANCELED to the main screen is enough for loading to resume, which the
		// car type list filling up proves.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
		waitUntil(() -> !CarTypes.list.isEmpty(), 5000);
	}
}
