/*
 * An empty marker object; its class alone identifies the event, with no data carried.
 */
package sk.dorravio.vbtaxi.events;

public class LoginExpiredEvent {
    public LoginExpiredEvent() {
    }
}
