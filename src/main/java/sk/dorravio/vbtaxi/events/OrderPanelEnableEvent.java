/*
 * Holds one final boolean enabled value and no other state at all.
 */
package sk.dorravio.vbtaxi.events;

public class OrderPanelEnableEvent {
    public final boolean enabled;

    public OrderPanelEnableEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
