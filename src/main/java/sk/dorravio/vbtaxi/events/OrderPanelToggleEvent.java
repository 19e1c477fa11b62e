/*
 * Carries one action chosen from two constants, final and set by the constructor, with no other
 * state.
 */
package sk.dorravio.vbtaxi.events;

public class OrderPanelToggleEvent {

    public enum OrderPanelToggleEventType {
        /**
         * EXPAND maps to 1 and COLLAPSE to 2 through getValue.
         */
        EXPAND(1),
        COLLAPSE(2);

        private int value;

        private OrderPanelToggleEventType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public final OrderPanelToggleEventType action;

    public OrderPanelToggleEvent(OrderPanelToggleEventType action) {
        this.action = action;
    }
}
