/*
 * Carries a single Destination value in a final field assigned by the constructor, unchanged
 * afterwards.
 */
package sk.dorravio.vbtaxi.events;

import sk.dorravio.vbtaxi.data.Destination;

public class OrderPanelAddDestinationEvent {
    public final Destination destination;

    public OrderPanelAddDestinationEvent(Destination destination) {
        this.destination = destination;
    }
}
