/*
 * Bundles five text values with three EditText references into one immutable object, so a single
 * event delivers both the entered strings and the widgets they came from.
 */
package sk.dorravio.vbtaxi.events;

import android.widget.EditText;

public class OrderPanelSendOrderParametersResponseEvent {
    public final String name;
    public final String phone;
    public final String dateTime;
    public final String carType;
    public final String note;
    public final EditText nameField;
    public final EditText phoneField;
    public final EditText noteField;

    public OrderPanelSendOrderParametersResponseEvent(String name, String phone, String dateTime, String carType, String note, EditText nameField, EditText phoneField, EditText noteField) {
        // Null strings are stored as empty strings, so these five text fields are never null.
        this.name = (name == null) ? "" : name;
        this.phone = (phone == null) ? "" : phone;
        this.dateTime = (dateTime == null) ? "" : dateTime;
        this.carType = (carType == null) ? "" : carType;
        this.note = (note == null) ? "" : note;
        // The EditText references are kept as given without a null check, so they may be null.
        this.nameField = nameField;
        this.phoneField = phoneField;
        this.noteField = noteField;
    }
}
