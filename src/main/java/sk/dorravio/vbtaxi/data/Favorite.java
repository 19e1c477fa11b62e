/*
 * Serializable favorite place with id, name and coordinates, so Favorites can persist lists of
 * them.
 */
package sk.dorravio.vbtaxi.data;

import java.io.Serializable;

public class Favorite implements Serializable {

	/* ---------
	** Premenné
	** --------- */

	public int id = 0;

	public String name;

	// GPS
	public double lat = 0;
	public double lng = 0;
}
