/*
 * A marker object with no fields; only its class tells receivers what happened.
 */
package sk.dorravio.vbtaxi.events;

public class FavoriteClickEvent {

    public enum FavoriteClickAction {
        /**
         * Each constant holds a fixed integer code, 1 or 2, returned by getValue.
         */
        EDIT(1),
        DELETE(2);

        private int value;

        private FavoriteClickAction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public final FavoriteClickAction action;
    public final int id;

    public FavoriteClickEvent(FavoriteClickAction action, int id) {
        this.action = action;
        this.id = id;
    }
}
