/*
 * Carries a single Order reference, fixed at construction and never reassigned.
 */
package sk.dorravio.vbtaxi.events;

import sk.dorravio.vbtaxi.data.Order;

public class ServiceOrderCarLostEvent {
    public final Order order;

    public ServiceOrderCarLostEvent(Order order) {
        this.order = order;
    }
}
