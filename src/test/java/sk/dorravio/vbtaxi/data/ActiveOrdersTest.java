/*
 * Works on the static ActiveOrders list and on Order fields directly, with no app started: which
 * statuses keep polling going and how changes are measured against the previous poll's values.
 */
package sk.dorravio.vbtaxi.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The status rules the order polling and the order screen rest on. */
public class ActiveOrdersTest {

	@Test
	public void pollingGoesOnWhileAnyOrderIsAwake() {
		// The list is static and shared, so it is reset here and again at the end.
		ActiveOrders.init();
		assertFalse(ActiveOrders.exist());
		assertFalse(ActiveOrders.shouldContinuouslyUpdate());
		assertNull(ActiveOrders.getSingleOrder());
		Order scheduled = new Order();
		scheduled.status = "asleep";
		ActiveOrders.arrayList.add(scheduled);
		assertTrue(ActiveOrders.exist());
		assertFalse(ActiveOrders.shouldContinuouslyUpdate());
		Order created = new Order();
		ActiveOrders.arrayList.add(created);
		assertTrue(ActiveOrders.shouldContinuouslyUpdate());
		created.status = "asleep";
		assertFalse(ActiveOrders.shouldContinuouslyUpdate());
		created.status = "new";
		assertTrue(ActiveOrders.shouldContinuouslyUpdate());
		// With two orders, getSingleOrder still returns the first one added.
		assertSame(scheduled, ActiveOrders.getSingleOrder());
		ActiveOrders.init();
	}

	@Test
	public void statusAndCarChangesCountAgainstTheLastShownPoll() {
		Order order = new Order();
		// A fresh order counts as changed, so its first poll is shown.
		assertTrue(order.statusChanged());
		order.status = "new";
		order.prevStatus = "";
		assertTrue(order.statusChanged());
		order.prevStatus = "new";
		assertFalse(order.statusChanged());
		order.status = "pending";
		assertTrue(order.statusChanged());
		assertFalse(order.carChanged());
		order.carId = 4;
		assertTrue(order.carChanged());
		order.prevCarId = 4;
		assertFalse(order.carChanged());
		order.eta = 7;
		assertEquals("7", order.roundedEta());
	}
}
