/*
 * Carries one AndroidX AlertDialog instance as its single final field.
 */
package sk.dorravio.vbtaxi.events;

import androidx.appcompat.app.AlertDialog;

public class OrderPanelAddDialogEvent {
    public final AlertDialog dialog;

    public OrderPanelAddDialogEvent(AlertDialog dialog) {
        this.dialog = dialog;
    }
}
