/*
 * Mirrors Favorites for landmarks: a static list and version hash kept in memory and stored as
 * serialized text in Settings.preferences, which must be set first; load restores them and save
 * overwrites them, and there is no clear.
 */
package sk.dorravio.vbtaxi.data;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;

import sk.dorravio.vbtaxi.utils.ObjectSerializer;

public class Landmarks {

	/* ---------
	** Premenné
	** --------- */

	public static ArrayList<Landmark> arrayList = new ArrayList<Landmark>();

	public static String hash = null;


	/* ---------
	** Metódy
	** --------- */

	public static void load() {

		hash = Settings.preferences.getString("landmarks_hash", null);

		String landmarksStr = Settings.preferences.getString("landmarks", null);

		if (landmarksStr != null) {

			try {
				ArrayList<Landmark> arr =  (ArrayList<Landmark>) ObjectSerializer.deserialize(landmarksStr);

				// Keeps the existing list when deserialization yields null or throws.
				if (arr != null) {
					arrayList = arr;
				}
			}
			catch (IOException | ClassNotFoundException e) {
				// Log
				e.printStackTrace();
			}
		}
	}


	public static void save(final String hash) {

		Landmarks.hash = hash;

		String landmarksStr = null;

		try {
			landmarksStr = ObjectSerializer.serialize(arrayList);
		}
		catch (IOException e) {
			// Log
			e.printStackTrace();
		}

		// Preferences change only when serialization succeeds, while the hash field changes
		// regardless.
		if (landmarksStr != null) {

			SharedPreferences.Editor editor = Settings.preferences.edit();
			editor.putString("landmarks_hash", hash);
			editor.putString("landmarks", landmarksStr);
			editor.apply();
		}
	}
}
