/*
 * Checks RestClient.processResult against two replies. The first has success true and texts but no
 * show or logout flags, and triggers nothing. The second has success false with show_dialog,
 * show_toast and logout set: it shows a dialog and a toast and posts a sticky LoginExpiredEvent on
 * the default EventBus.
 */
package sk.dorravio.vbtaxi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sk.dorravio.vbtaxi.AppHost;
import sk.dorravio.vbtaxi.events.LoginExpiredEvent;

public class RestClientTest extends AppHost {

	@Test
	public void processResultActsOnDialogToastAndLogoutFlags() throws Exception {
		Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

		RestClient.processResult(activity, new JSONObject("{\"success\":true,\"dialog_title\":\"T\",\"toast_text\":\"x\"}"));
		// Texts alone, without their show flags, produce no dialog or toast.
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(EventBus.getDefault().getStickyEvent(LoginExpiredEvent.class));

		RestClient.processResult(activity, new JSONObject("{\"success\":false,\"show_dialog\":true,\"dialog_title\":\"Order\","
				+ "\"dialog_text\":\"No car is free.\",\"show_toast\":true,\"toast_text\":\"Try later.\",\"logout\":true}"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No car is free.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals("Try later.", ShadowToast.getTextOfLatestToast());
		// Because the event is sticky, it can be read back after processResult has returned.
		assertNotNull(EventBus.getDefault().getStickyEvent(LoginExpiredEvent.class));
	}
}
