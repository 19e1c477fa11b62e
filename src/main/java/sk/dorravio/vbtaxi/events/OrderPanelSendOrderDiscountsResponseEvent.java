/*
 * Wraps a list of voucher strings, storing the caller's list reference without copying it.
 */
package sk.dorravio.vbtaxi.events;

import java.util.ArrayList;

public class OrderPanelSendOrderDiscountsResponseEvent {
    public final ArrayList<String> vouchers;

    public OrderPanelSendOrderDiscountsResponseEvent(ArrayList<String> vouchers) {
        this.vouchers = vouchers;
    }
}
