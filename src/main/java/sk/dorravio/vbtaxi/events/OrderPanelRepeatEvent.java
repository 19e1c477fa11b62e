/*
 * Carries one Order, stored as orderFromHistory, in a final field set at construction.
 */
package sk.dorravio.vbtaxi.events;

import sk.dorravio.vbtaxi.data.Order;

public class OrderPanelRepeatEvent {

    public final Order orderFromHistory;

    public OrderPanelRepeatEvent(Order orderFromHistory) {
        this.orderFromHistory = orderFromHistory;
    }
}
