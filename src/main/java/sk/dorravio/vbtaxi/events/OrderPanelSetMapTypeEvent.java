/*
 * Carries one int type value, fixed at construction; no range is checked.
 */
package sk.dorravio.vbtaxi.events;

public class OrderPanelSetMapTypeEvent {
    public final int type;

    public OrderPanelSetMapTypeEvent(int type) {
        this.type = type;
    }
}
