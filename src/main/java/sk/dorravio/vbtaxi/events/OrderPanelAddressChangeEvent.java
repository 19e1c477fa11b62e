/*
 * Holds a fixed address string plus a mutable destination field that stays null until assigned
 * after construction.
 */
package sk.dorravio.vbtaxi.events;

import sk.dorravio.vbtaxi.data.Destination;

public class OrderPanelAddressChangeEvent {
    public final String address;
    public Destination destination;

    public OrderPanelAddressChangeEvent(String address) {
        this.address = address;
    }
}
