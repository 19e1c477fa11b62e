/*
 * Carries one boolean loggedIn flag, fixed at construction, nothing else.
 */
package sk.dorravio.vbtaxi.events;

public class UserLoggedInEvent {
    public final boolean loggedIn;

    public UserLoggedInEvent(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

}
