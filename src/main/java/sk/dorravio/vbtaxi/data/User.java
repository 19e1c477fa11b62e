/*
 * Holds the logged-in user in static fields backed by the shared preferences file. init restores a
 * complete saved session, then update refreshes the profile fields from the server and saves them.
 * login and logout change the fields, the storage and dependent state, and both end by setting
 * changed and posting a UserLoggedInEvent on the default EventBus. isLogged depends only on id
 * being non-null.
 */
package sk.dorravio.vbtaxi.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import sk.dorravio.vbtaxi.events.UserLoggedInEvent;
import sk.dorravio.vbtaxi.utils.RestClient;

public class User {

	public static SharedPreferences mPrefs;
	
	// Prihlásenie
	public static String id;
	public static String token;
	public static String email;
	public static String name;
	public static String credit;
	public static String distance;
	
	public static boolean changed;
	
	
	public static boolean isLogged() {
		
		return id != null;
	}
	
	
	public static void login(final String userId, final String userToken, final String userEmail, final String userName, final String userCredit, final String userDistance, final boolean savePrefs) {

		id = userId;
		token = userToken;
		email = userEmail;
		name = userName;
		credit = userCredit;
		distance = userDistance;

		// commit writes synchronously, unlike the apply calls in Settings; init passes false
		// because the values were just read from storage.
		if (savePrefs) {
			
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString("id", id);
			editor.putString("token", token);
			editor.putString("email", email);
			editor.putString("name", name);
			editor.putString("credit", credit);
			editor.putString("distance", distance);
			editor.commit();
		}
			
		postEvent();
	}
	
	
	public static void logout() {
		
		id = null;
		token = null;
		email = null;
		name = null;
		credit = null;
		distance = null;
		
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.remove("id");
		editor.remove("token");
		editor.remove("email");
		editor.remove("name");
		editor.remove("credit");
		editor.remove("distance");
		editor.commit();

		// Resets ActiveOrders.checked and wipes favorites; Favorites.clear uses
		// Settings.preferences, so Settings.init must have run first.
		ActiveOrders.checked = false;
		Favorites.clear();

		postEvent();
	}
	
	
	public static void init(final Context context) {

		mPrefs = context.getSharedPreferences(Settings.PREFS, Context.MODE_PRIVATE);
		String userId = mPrefs.getString("id", null);
		String userToken = mPrefs.getString("token", null);
		String userEmail = mPrefs.getString("email", null);
		String userName = mPrefs.getString("name", null);
		String userCredit = mPrefs.getString("credit", null);
		String userDistance = mPrefs.getString("distance", null);

		// Only a full set of six saved values restores the session; if any one is missing the user
		// stays logged out and no event is posted.
		if (userId != null && userToken != null && userEmail != null && userName != null && userCredit != null && userDistance != null) {
			
			login(userId, userToken, userEmail, userName, userCredit, userDistance, false);
			update();
		}
	}
	
	
	public static void update() {

		RestClient.instance.apiCall(Request.Method.GET, "user_data", new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(final JSONObject response) {

				// Only a response with success true and all four profile fields present updates
				// the user, keeping the existing id and token; errors are ignored.
				if (response.optBoolean("success")) {

					String userEmail = response.optString("email", null);
					String userName = response.optString("name", null);
					String userCredit = response.optString("credit", null);
					String userDistance = response.optString("distance", null);

					if (userEmail != null && userName != null & userCredit != null & userDistance != null) {

						User.login(User.id, User.token, userEmail, userName, userCredit, userDistance, true);
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
	}


	/**
	 * Login and logout reach listeners through the same event type, told apart by the isLogged
	 * value it carries.
	 */
	private static void postEvent() {
		changed = true;
		EventBus.getDefault().post(new UserLoggedInEvent(isLogged()));
	}
}
