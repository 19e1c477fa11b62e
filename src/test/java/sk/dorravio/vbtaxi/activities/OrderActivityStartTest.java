package sk.dorravio.vbtaxi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;

import sk.dorravio.vbtaxi.AppHost;
import sk.dorravio.vbtaxi.R;
import sk.dorravio.vbtaxi.data.CarTypes;
import sk.dorravio.vbtaxi.data.Landmarks;

public class OrderActivityStartTest extends AppHost {

	@Test
	public void startLoadsDataAndFillsPickUpFromLocation() {
		OrderActivity activity = startApp();
		TextView address = activity.findViewById(R.id.order_address_field);
		waitUntil(() -> address.getText().length() > 0, 5000);
		assertEquals("Obchodná 1", address.getText().toString());
		assertFalse(CarTypes.list.isEmpty());
		assertFalse(Landmarks.arrayList.isEmpty());
		assertNotNull(server.lastParams("GET", "previous_destinations"));
	}
}
