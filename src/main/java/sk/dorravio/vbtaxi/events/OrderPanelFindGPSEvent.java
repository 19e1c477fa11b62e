/*
 * Carries one action chosen from two constants, each holding a fixed integer code, and has no
 * other state.
 */
package sk.dorravio.vbtaxi.events;

public class OrderPanelFindGPSEvent {

    public enum OrderPanelFindGPSEventType {
        /**
         * REQUEST maps to 1 and SEARCH to 2 through getValue.
         */
        REQUEST(1),
        SEARCH(2);

        private int value;

        private OrderPanelFindGPSEventType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public final OrderPanelFindGPSEventType action;

    public OrderPanelFindGPSEvent(OrderPanelFindGPSEventType action) {
        this.action = action;
    }
}
