/*
 * Carries one boolean flag, fixed at construction, and no other state.
 */
package sk.dorravio.vbtaxi.events;

public class OrderPanelActiveOrderEvent {
    public final boolean isActive;

    public OrderPanelActiveOrderEvent(boolean isActive) {
        this.isActive = isActive;
    }
}
