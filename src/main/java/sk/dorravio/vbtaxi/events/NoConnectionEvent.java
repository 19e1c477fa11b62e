/*
 * A fieldless marker object whose type is the whole message it conveys.
 */
package sk.dorravio.vbtaxi.events;

public class NoConnectionEvent {
    public NoConnectionEvent() {
    }
}
