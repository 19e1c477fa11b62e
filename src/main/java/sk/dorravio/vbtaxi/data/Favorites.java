/*
 * Caches favorite places in a static list and persists it, together with a version hash, as
 * serialized text in the shared preferences that Settings.init opens, so Settings.init must run
 * before any method here. load restores both values, save writes both, and clear wipes memory and
 * storage.
 */
package sk.dorravio.vbtaxi.data;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;

import sk.dorravio.vbtaxi.utils.ObjectSerializer;

public class Favorites {

	/* ---------
	** Premenné
	** --------- */

	public static ArrayList<Favorite> arrayList = new ArrayList<Favorite>();

	public static String hash = null;


	/* ---------
	** Metódy
	** --------- */

	public static void load() {

		hash = Settings.preferences.getString("favorites_hash", null);

		String favoritesStr = Settings.preferences.getString("favorites", null);

		if (favoritesStr != null) {

			try {
				ArrayList<Favorite> arr = (ArrayList<Favorite>) ObjectSerializer.deserialize(favoritesStr);

				// A null result or a failed deserialization leaves the current list untouched.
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

		Favorites.hash = hash;

		String favoritesStr = null;

		try {
			favoritesStr = ObjectSerializer.serialize(arrayList);
		}
		catch (IOException e) {
			// Log
			e.printStackTrace();
		}

		// The hash field is already updated even if serialization failed and nothing is written;
		// apply stores asynchronously.
		if (favoritesStr != null) {

			SharedPreferences.Editor editor = Settings.preferences.edit();
			editor.putString("favorites_hash", hash);
			editor.putString("favorites", favoritesStr);
			editor.apply();
		}
	}


	public static void clear() {

		hash = null;
		arrayList.clear();

		SharedPreferences.Editor editor = Settings.preferences.edit();
		editor.remove("favorites_hash");
		editor.remove("favorites");
		editor.apply();
	}
}
