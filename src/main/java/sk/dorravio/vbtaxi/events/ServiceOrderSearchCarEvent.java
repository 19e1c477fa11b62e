/*
 * Holds one final Order reference set by the constructor and nothing else.
 */
package sk.dorravio.vbtaxi.events;

import sk.dorravio.vbtaxi.data.Order;

public class ServiceOrderSearchCarEvent {
    public final Order order;

    public ServiceOrderSearchCarEvent(Order order) {
        this.order = order;
    }
}
