/*
 * Holds a single static, app-wide list of car type codes, each paired with a display label.
 */
package sk.dorravio.vbtaxi.data;

import java.util.ArrayList;

public class CarTypes {

	public static class CarTypeAndLabel {

		public final String type, label;

		public CarTypeAndLabel(final String type, final String label) {

			this.type = type;
			this.label = label;
		}
	}


	public static ArrayList<CarTypeAndLabel> list = new ArrayList<CarTypeAndLabel>();
}
