/*
 * Carries one boolean expanded flag, fixed once the object is built.
 */
package sk.dorravio.vbtaxi.events;

public class OrderPanelStateChangeEvent {
    public final boolean expanded;

    public OrderPanelStateChangeEvent(boolean expanded) {
        this.expanded = expanded;
    }

}
