/*
 * Holds old and new status strings; a null old status becomes empty, but a null new status stays
 * null.
 */
package sk.dorravio.vbtaxi.events;

public class OrderActiveStatusChangeEvent {
    public final String oldStatus;
    public final String newStatus;

    public OrderActiveStatusChangeEvent(String oldStatus, String newStatus) {
        this.oldStatus = (oldStatus == null) ? "" : oldStatus;
        this.newStatus = newStatus;
    }
}
