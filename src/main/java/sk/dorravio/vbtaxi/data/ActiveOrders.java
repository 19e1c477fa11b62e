/*
 * Keeps the app's active orders in one static list plus shared flags; helpers report whether any
 * exist, return the first one, and decide whether polling should continue.
 */
package sk.dorravio.vbtaxi.data;

import java.util.ArrayList;

public class ActiveOrders {

	public static ArrayList<Order> arrayList = new ArrayList<Order>();
	
	public static boolean checked = false;
	
	public static boolean updateAll = false;
	
	public static boolean loginExpired = false;
	
	
	public static void init() {
		
		arrayList.clear();
		
		// init empties the list and resets checked, but leaves updateAll and loginExpired as they
		// are.
		checked = false;
	}
	
	
	public static boolean exist() {
		return !ActiveOrders.arrayList.isEmpty();
	}
	
	
	public static Order getSingleOrder() {
		
		if (arrayList.size() > 0) {
			return arrayList.get(0);
		}
		
		return null;
	}
	
	
	public static boolean shouldContinuouslyUpdate() {
		
		if (!exist()) {
			return false;
		}
		
		for (Order order : ActiveOrders.arrayList) {
			
			if (order.shouldContinuouslyUpdate()) return true;
		}
		
		return false;
	}
}
