/*
 * Describes one address suggestion: its kind, as an enum carrying a fixed code from 1 to 4 through
 * getValue, plus id, name, distance text and coordinates.
 */
package sk.dorravio.vbtaxi.data;

public class AutocompleteAddress {

	public enum AutocompleteAddressType {
		STREET(1),
		LANDMARK(2),
		FAVORITE(3),
		PREVIOUS(4);

		private int value;

		private AutocompleteAddressType(int value) {
			this.value = value;
		}


		public int getValue() {
			return value;
		}
	}

	public AutocompleteAddressType type;
	public int id;
	public String distance;
	public double lat = 0, lng = 0;
	public String name;
}
