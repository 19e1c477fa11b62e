/*
 * Starts OrderService each time this broadcast arrives, but only while ActiveOrders.checked is
 * true; otherwise the broadcast is ignored and nothing is started.
 */
package sk.dorravio.vbtaxi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import sk.dorravio.vbtaxi.data.ActiveOrders;
import sk.dorravio.vbtaxi.services.OrderService;

public class WakeOrderReceiver extends BroadcastReceiver {
    private static final int NOTIFICATION_ASLEEP_ID = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ActiveOrders.checked) {
            Intent orderIntent = new Intent(context, OrderService.class);
            context.startService(orderIntent);
        }
    }
}
