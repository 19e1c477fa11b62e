/*
 * An empty marker object; its type alone serves as the signal.
 */
package sk.dorravio.vbtaxi.events;

public class OrderActiveDestinationsSavedEvent {
    public OrderActiveDestinationsSavedEvent() {
    }
}
