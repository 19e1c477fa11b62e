/*
 * Carries a single boolean enabled flag, fixed at construction, nothing else.
 */
package sk.dorravio.vbtaxi.events;

public class OrderPanelEnableClickEvent {
    public final boolean enabled;

    public OrderPanelEnableClickEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
