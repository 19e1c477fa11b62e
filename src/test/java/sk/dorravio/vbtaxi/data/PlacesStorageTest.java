package sk.dorravio.vbtaxi.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Test;

import sk.dorravio.vbtaxi.AppHost;

/** Landmarks and favourites kept in preferences under the server's hash, which decides replacement. */
public class PlacesStorageTest extends AppHost {

	@Test
	public void storedPlacesAreReplacedOnlyWhenTheServersHashDiffers() {
		startApp();
		String hash = Landmarks.hash;
		assertEquals(6, Landmarks.arrayList.size());

		// A stored copy under the server's current hash is kept; one under an old hash is replaced.
		Landmark cached = new Landmark();
		cached.name = "Cached";
		Landmarks.arrayList = new ArrayList<>();
		Landmarks.arrayList.add(cached);
		// Saved under the server's current hash, so the server has nothing new to send and this
		// single stored landmark must survive the start.
		Landmarks.save(hash);
		Favorite old = new Favorite();
		old.name = "Old";
		Favorites.arrayList = new ArrayList<>();
		Favorites.arrayList.add(old);
		// Saved under a stale hash, so the start must replace these with the account's own
		// favourites.
		Favorites.save("old");
		Landmarks.arrayList = new ArrayList<>();
		Favorites.arrayList = new ArrayList<>();

		// Favourites belong to an account, so the start only loads them after a log-in.
		logIn("jozef", "heslo123");
		startApp();
		assertEquals(hash, server.lastParams("GET", "landmark").get("hash"));
		assertEquals("old", server.lastParams("GET", "poi").get("hash"));
		assertEquals(1, Landmarks.arrayList.size());
		assertEquals("Cached", Landmarks.arrayList.get(0).name);
		assertEquals(hash, Landmarks.hash);

		// What was stored is what the next start loads.
		Favorites.arrayList = new ArrayList<>();
		Favorites.hash = null;
		Favorites.load();
		assertEquals(2, Favorites.arrayList.size());
		assertEquals("Home", Favorites.arrayList.get(0).name);
		assertEquals("Work", Favorites.arrayList.get(1).name);
		// The stored hash is the server's 32-character hex digest of the list.
		assertEquals(32, Favorites.hash.length());

		// Logging out removes the stored favourites.
		User.logout();
		// After logout nothing stored is left to load: the hash stays null and the list empty.
		Favorites.load();
		assertNull(Favorites.hash);
		assertEquals(0, Favorites.arrayList.size());
	}
}
