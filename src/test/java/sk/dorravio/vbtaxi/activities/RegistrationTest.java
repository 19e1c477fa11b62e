/*
 * Drives registration end to end under Robolectric: the login screen's register button starts the
 * registration screen for a result, an empty name is rejected on the device with no request sent,
 * a full form is sent as a PUT to user_data, and the registration screen finishes with RESULT_OK.
 * Passing that result back to the login screen logs the user in and finishes it; logging out and
 * in again with the same credentials shows the account was kept.
 */
package sk.dorravio.vbtaxi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import sk.dorravio.vbtaxi.AppHost;
import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.data.User;

public class RegistrationTest extends AppHost {

	@Test
	public void registrationReturnsToLoginWhichLogsIn() {
		startApp();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_button_register).performClick();
		// Robolectric only records the started intent, so the registration screen is built from
		// that same intent.
		ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(RegistrationActivity.class.getName(), started.intent.getComponent().getClassName());
		RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, started.intent).setup().get();

		EditText name = registration.findViewById(R.id.registration_input_name);
		((EditText) registration.findViewById(R.id.registration_input_email)).setText("peter.hruska@example.com");
		((EditText) registration.findViewById(R.id.registration_input_phone)).setText("0905 123 456");
		((EditText) registration.findViewById(R.id.registration_input_password)).setText("jablko77");
		registration.findViewById(R.id.registration_button_register).performClick();
		assertEquals("This field is required", name.getError().toString());
		// Idling 500 ms gives any request time to arrive before checking that none did.
		idle(500);
		assertNull(server.lastParams("PUT", "user_data"));

		name.setText("Peter Hruška");
		registration.findViewById(R.id.registration_button_register).performClick();
		waitUntil(registration::isFinishing, 5000);
		assertEquals("Peter Hruška", server.lastParams("PUT", "user_data").get("name"));
		assertNotEquals("jablko77", server.lastParams("PUT", "user_data").get("password"));
		assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
		Intent result = shadowOf(registration).getResultIntent();

		// Registration alone leaves the user logged out; the login screen logs in when it receives
		// the result.
		assertFalse(User.isLogged());
		shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("Peter Hruška", User.name);
		assertEquals("peter.hruska@example.com", User.email);

		User.logout();
		logIn("peter.hruska@example.com", "jablko77");
		assertEquals("Peter Hruška", User.name);
	}
}
