/*
 * Wraps a list of destinations; the caller's list reference is stored as given, so later changes
 * to it show through.
 */
package sk.dorravio.vbtaxi.events;

import java.util.ArrayList;

import sk.dorravio.vbtaxi.data.Destination;

public class OrderPanelPreviousDestinationsEvent {
    public final ArrayList<Destination> destinations;

    public OrderPanelPreviousDestinationsEvent(ArrayList<Destination> destinations) {
        this.destinations = destinations;
    }
}
