/*
 * Wraps a list of Destination values, keeping the caller's list reference rather than a copy, so
 * later edits are visible.
 */
package sk.dorravio.vbtaxi.events;

import java.util.ArrayList;

import sk.dorravio.vbtaxi.data.Destination;

public class OrderPanelSendOrderDestinationsResponseEvent {
    public final ArrayList<Destination> destinations;

    public OrderPanelSendOrderDestinationsResponseEvent(ArrayList<Destination> destinations) {
        this.destinations = destinations;
    }
}
