/*
 * Carries one AutocompleteAddress value in a final field fixed at construction; no other state.
 */
package sk.dorravio.vbtaxi.events;

import sk.dorravio.vbtaxi.data.AutocompleteAddress;

public class OrderPanelMoveToAutocompleteEvent {
    public final AutocompleteAddress address;

    public OrderPanelMoveToAutocompleteEvent(AutocompleteAddress address) {
        this.address = address;
    }
}
