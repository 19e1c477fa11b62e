/*
 * Carries one boolean success flag, set once and never changed afterwards.
 */
package sk.dorravio.vbtaxi.events;

public class OrderPanelAddDestinationCompleteEvent {
    public final boolean success;

    public OrderPanelAddDestinationCompleteEvent(boolean success) {
        this.success = success;
    }
}
