/*
 * Carries a direction chosen from two constants and a boolean animate flag, both final and set
 * together in the constructor.
 */
package sk.dorravio.vbtaxi.events;

public class OrderPanelToggleAddressEvent {

    public enum OrderPanelToggleAddressEventType {
        /**
         * Each constant holds a fixed integer code: UP is 1 and DOWN is 2, returned by getValue.
         */
        UP(1),
        DOWN(2);

        private int value;

        private OrderPanelToggleAddressEventType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public final OrderPanelToggleAddressEventType action;
    public final boolean animate;

    public OrderPanelToggleAddressEvent(OrderPanelToggleAddressEventType action, boolean animate) {
        this.action = action;
        this.animate = animate;
    }
}
