/*
 * Immutable triple of address, latitude and longitude text; each null argument is stored as an
 * empty string, so readers never see null here.
 */
package sk.dorravio.vbtaxi.events;

public class OrderPanelSendOrderMapResponseEvent {
    public final String address;
    public final String latitude;
    public final String longitude;

    public OrderPanelSendOrderMapResponseEvent(String address, String latitude, String longitude) {
        this.address = (address == null) ? "" : address;
        this.latitude = (latitude == null) ? "" : latitude;
        this.longitude = (longitude == null) ? "" : longitude;
    }
}
