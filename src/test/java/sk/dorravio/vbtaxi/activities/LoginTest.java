/*
 * Drives the login, logout, expired-token and forgotten-password flows through the real activities
 * against the test server and helpers inherited from AppHost. One main screen is kept in a field,
 * and the helpers open the login, rides or forgotten-password screens from its drawer. Each test
 * types into fields and clicks, then waits for the server's recorded request parameters, a dialog,
 * a toast or a finishing activity before asserting, because answers arrive asynchronously. Results
 * of child screens are handed back to the main screen by hand with receiveResult, and the drawer
 * and toolbar are then checked for the new user state.
 */
package sk.dorravio.vbtaxi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sk.dorravio.vbtaxi.AppHost;
import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.data.User;

public class LoginTest extends AppHost {

	/**
	 * Shared by the helpers below and null until openFromDrawer or a test starts the app; drawer()
	 * and userStatus() need it set.
	 */
	private OrderActivity main;

	/** Starts the app and opens the screen the drawer item leads to. */
	private <T extends Activity> T openFromDrawer(int item, Class<T> screen) {
		// The app starts only on first use, so a test that already set main keeps that screen and
		// its logged-in state.
		if (main == null) main = startApp();
		return open(screen, fromDrawer(main, item));
	}

	private Menu drawer() {
		// The drawer menu whose items' visibility flips between login and logout with the user's
		// state.
		return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
	}

	private String userStatus() {
		// When logged in, the tests expect the user's full name followed by three spaces here, and
		// a fixed text when logged out.
		return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.user_status).getTitle().toString();
	}

	private static void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	/** Waits for the server's answer to show its dialog (over the loading one) and reads its message. */
	private static String dialogText(int message) {
		// The type check is what separates the answer's dialog from the loading one shown while
		// the request runs; the wait gives up after 5000 ms.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The caller passes the message id because platform AlertDialogs use android.R.id.message
		// while the app's own dialogs use R.id.message, as the tests below show.
		return ((TextView) dialog.findViewById(message)).getText().toString();
	}

	@Test
	public void logInFromDrawerThenLogOut() {
		LoginActivity login = openFromDrawer(R.id.nav_login, LoginActivity.class);
		type(login, R.id.login_input_email_or_username, "jozef");
		type(login, R.id.login_input_password, "heslo123");
		login.findViewById(R.id.login_button_login).performClick();
		// The login screen finishes with RESULT_OK only after the server accepts the credentials,
		// so this wait covers the whole round trip.
		waitUntil(login::isFinishing, 5000);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("jozef", server.lastParams("GET", "token").get("username_or_email"));
		// The password must not reach the server as typed; only inequality is checked, not how it
		// is transformed.
		assertNotEquals("heslo123", server.lastParams("GET", "token").get("password"));

		// Hands the login result back to the main screen, which then requests poi with the new
		// token; the wait below detects that request.
		shadowOf(main).receiveResult(new Intent(main, LoginActivity.class), Activity.RESULT_OK, null);
		waitUntil(() -> server.lastParams("GET", "poi") != null, 5000);
		assertEquals("Welcome back, Jozef Novák!", ((TextView) main.findViewById(R.id.nav_welcome_back_text)).getText().toString());
		assertTrue(drawer().findItem(R.id.nav_logout).isVisible());
		assertFalse(drawer().findItem(R.id.nav_login).isVisible());
		assertEquals("Jozef Novák   ", userStatus());
		// User.token is static state filled by the successful login, and the poi request must
		// carry the same value.
		assertEquals(User.token, server.lastParams("GET", "poi").get("token"));

		// Kept before logout because logging out clears User's state while the DELETE request must
		// still carry the old token.
		String token = User.token;
		drawer().performIdentifierAction(R.id.nav_logout, 0);
		waitUntil(() -> !User.isLogged(), 5000);
		assertEquals(token, server.lastParams("DELETE", "token").get("token"));
		assertTrue(drawer().findItem(R.id.nav_login).isVisible());
		assertFalse(drawer().findItem(R.id.nav_logout).isVisible());
		assertEquals("Not logged in", userStatus());
	}

	@Test
	public void loginRejectsEmptyFieldsAndWrongPassword() {
		LoginActivity login = openFromDrawer(R.id.nav_login, LoginActivity.class);
		// With both fields empty, each field gets its own error at once rather than only the first
		// one.
		login.findViewById(R.id.login_button_login).performClick();
		assertEquals("Enter your email or username", ((EditText) login.findViewById(R.id.login_input_email_or_username)).getError().toString());
		assertEquals("Enter your password", ((EditText) login.findViewById(R.id.login_input_password)).getError().toString());
		// Gives any stray request time to go out, so the null check below proves that no token
		// request was sent.
		idle(500);
		assertNull(server.lastParams("GET", "token"));

		type(login, R.id.login_input_email_or_username, "jozef");
		type(login, R.id.login_input_password, "zle-heslo");
		login.findViewById(R.id.login_button_login).performClick();
		// A wrong password is reported in a platform AlertDialog, hence android.R.id.message; the
		// login screen stays open and nobody is logged in.
		assertEquals("Wrong username, email or password.", dialogText(android.R.id.message));
		assertFalse(login.isFinishing());
		assertFalse(User.isLogged());
	}

	@Test
	public void expiredTokenReopensLoginWithDialog() {
		// main is set here rather than through openFromDrawer so that logIn runs first;
		// openFromDrawer then reuses this screen.
		main = startApp();
		logIn("jozef", "heslo123");
		// Invalidates tokens on the server, so the next authenticated request made from My rides
		// is rejected and the user ends up logged out.
		server.expireTokens();
		openFromDrawer(R.id.nav_my_rides, MyRidesActivity.class);
		waitUntil(() -> !User.isLogged(), 5000);

		// The rejection makes the main screen start LoginActivity with an expired extra; the test
		// builds that screen itself from the captured intent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("expired", false));
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildActivity(LoginActivity.class, intent).setup();
		assertEquals("Your login has expired. Please log in again.", dialogText(R.id.message));
		assertEquals("Not logged in", userStatus());
	}

	@Test
	public void forgottenPasswordSendsResetForKnownUserOnly() {
		LoginActivity login = openFromDrawer(R.id.nav_login, LoginActivity.class);
		// The forgotten-password screen is started by an intent from the login screen, which is
		// read back and opened through the host's open helper.
		login.findViewById(R.id.login_button_forgotten_password).performClick();
		ForgottenPasswordActivity forgotten = open(ForgottenPasswordActivity.class, shadowOf(login).getNextStartedActivity());

		type(forgotten, R.id.forgotten_input_email_or_username, "nikto");
		forgotten.findViewById(R.id.forgotten_button_reset).performClick();
		// An unknown name is answered only with a toast, so no dialog is awaited here.
		waitUntil(() -> "Unknown email or username".equals(ShadowToast.getTextOfLatestToast()), 5000);

		type(forgotten, R.id.forgotten_input_email_or_username, "anna.kovacova@example.com");
		forgotten.findViewById(R.id.forgotten_button_reset).performClick();
		assertEquals("We have sent you an email with instructions to reset your password.", dialogText(R.id.message));
		// The typed email reaches the server under the username key, because the field accepts
		// either form.
		assertEquals("anna.kovacova@example.com", server.lastParams("PUT", "forgotten_password").get("username"));
	}
}
