/*
 * Constructs CarAvailable values from raw strings and checks the fields derived from them.
 */
package sk.dorravio.vbtaxi.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How an offered car's time, prices and discount are shown in the choose-a-car dialog. */
public class CarAvailableTest {

	@Test
	public void availableCarShowsRoundedTimeAndPrices() {
		CarAvailable car = new CarAvailable(4, "4.6", "ab12", true, 2, "Eco Taxi", "Toyota Prius", "10", "5.00", "4.50", "");
		assertEquals(4, car.carId);
		// Time is rounded to whole minutes: 4.6 gives 5 min. and 4.4 gives 4 min.
		assertEquals("5 min.", car.time);
		assertEquals("ab12", car.hash);
		assertEquals("10 %", car.discount);
		assertEquals("5.00 €", car.price);
		assertEquals("4.50 €", car.priceDiscounted);
		assertNull(car.prompt);
		CarAvailable full = new CarAvailable(1, "4.4", "cd34", true, 1, "VB Taxi", "Škoda Octavia", "", "2.00", "2.00", "Sure?");
		assertEquals("4 min.", full.time);
		// An empty discount leaves both the discount and the discounted price null.
		assertNull(full.discount);
		assertEquals("2.00 €", full.price);
		assertNull(full.priceDiscounted);
		assertEquals("Sure?", full.prompt);
	}

	@Test
	public void unavailableCarKeepsOnlyItsBrand() {
		CarAvailable car = new CarAvailable(6, "", "ef56", false, 3, "Lux Taxi", "Mercedes-Benz E", "20", "9.00", "7.20", "");
		// When available is false, only the brand id and name are kept: the car id becomes 0 and
		// the rest null.
		assertEquals(0, car.carId);
		assertNull(car.time);
		assertNull(car.hash);
		assertNull(car.discount);
		assertNull(car.price);
		assertNull(car.priceDiscounted);
		assertEquals(3, car.brandId);
		assertEquals("Lux Taxi", car.brandName);
		// The three-argument constructor marks the car available.
		assertTrue(new CarAvailable(2, "1.3", "gh78").available);
	}
}
