/*
 * Central app configuration: init opens the shared preferences file used across the data classes,
 * fixes version, base URL and language, and loads four cached user options, while initPermissions
 * derives device identifiers. Each option has a getter returning the cached value and a setter
 * that writes the preference asynchronously and then updates the cache, so reads never touch
 * storage.
 */
package sk.dorravio.vbtaxi.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import com.google.android.gms.maps.GoogleMap;

import java.util.Locale;

public class Settings {


	public static final String PREFS = "sk.dorravio.vbtaxi.SHARED_PREFERENCES";
	public static SharedPreferences preferences;

	// Ostatné
	public static String imei;
	public static String idMac;
	public static String idAndroid;
	public static String idSerial;
	public static boolean initialized = false;
	public static String langCode = "en";
	public static String baseUrl;
	public static String appVersion;
	public static String appOs = "android";
	public static String appTag = "vbtaxi";

	private static boolean disableRoute;
	private static int googleMapType;
	private static boolean doNotAskAboutGPS;
	private static boolean ratedOnGooglePlay;
	private static String phoneDispatchHome = "10000";
	private static String phoneDispatchInternational = "+421200000000";


	public static void init(final Context context) {

		initialized = true;

		appVersion = String.valueOf(31);

		// A vbtaxi.baseUrl system property overrides the default endpoint.
		baseUrl = System.getProperty("vbtaxi.baseUrl", "https://www.dispatch-service.example");

		preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		String deviceLang = Locale.getDefault().getLanguage();
		// Devices set to Slovak or Czech get "sk", which phoneDispatch uses to pick the home
		// number; all other languages get "en".
		langCode = deviceLang != null && deviceLang.matches("sk|cs") ? "sk" : "en";

		ratedOnGooglePlay = preferences.getBoolean("rated_on_google_play", false);
		disableRoute = preferences.getBoolean("route_disabled", false);
		doNotAskAboutGPS = preferences.getBoolean("do_not_ask_about_gps", false);
		googleMapType = preferences.getInt("google_map_type", GoogleMap.MAP_TYPE_NORMAL);
	}


	/**
	 * Below Android 10 this calls getDeviceId and, from Android 8, getSerial, both of which need
	 * the phone-state permission.
	 */
	public static void initPermissions(final Context context) {

		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		idMac = "";
		idAndroid = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);

		// Na Androide 10+ serial, IMEI a MAC adresa nie je dosiahnutelná
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// From Android 10 imei becomes "ANDROID_ID-" plus the Android ID; with an empty or
			// null ID it keeps its previous value.
			if (idAndroid != null && idAndroid.length() > 0) {
				imei = "ANDROID_ID-" + idAndroid;
			}
		}
		else {
			imei = telManager.getDeviceId();
		}

		// getSerial is used on Android 8 and 9 only; older and newer versions read the
		// Build.SERIAL field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			idSerial = Build.getSerial();
		}
		else {
			idSerial = Build.SERIAL;
		}

		// The literal "unknown" is turned into null so callers only need to test for null.
		if (idSerial != null && idSerial.equals("unknown")) {

			idSerial = null;
		}
	}


	public static String phoneDispatch() {

		return langCode.equals("sk") ? phoneDispatchHome : phoneDispatchInternational;
	}


	public static boolean ratedOnGooglePlay() {

		return ratedOnGooglePlay;
	}


	public static void ratedOnGooglePlay(final boolean rated) {

		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putBoolean("rated_on_google_play", rated);
		preferencesEditor.apply();

		ratedOnGooglePlay = rated;
	}


	public static boolean routeEnabled() {

		return !disableRoute;
	}


	/**
	 * The preference is stored inverted as route_disabled, so a missing key means routes are
	 * enabled.
	 */
	public static void routeEnabled(final boolean enable) {

		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("route_disabled", !enable);
		editor.apply();

		disableRoute = !enable;
	}


	public static boolean shouldAskAboutGPS() {

		return !doNotAskAboutGPS;
	}


	/**
	 * One-way switch: nothing here clears do_not_ask_about_gps again.
	 */
	public static void doNotAskAboutGPS() {

		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("do_not_ask_about_gps", true);
		editor.apply();

		doNotAskAboutGPS = true;
	}


	public static int googleMapType() {

		return googleMapType;
	}


	public static void googleMapType(final int type) {

		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("google_map_type", type);
		editor.apply();

		googleMapType = type;
	}
}
