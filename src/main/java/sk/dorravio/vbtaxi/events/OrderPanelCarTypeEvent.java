/*
 * Carries one CarTypes.CarTypeAndLabel value in a final field set once by the constructor.
 */
package sk.dorravio.vbtaxi.events;

import sk.dorravio.vbtaxi.data.CarTypes;

public class OrderPanelCarTypeEvent {
    public final CarTypes.CarTypeAndLabel carTypeAndLabel;

    public OrderPanelCarTypeEvent(CarTypes.CarTypeAndLabel carTypeAndLabel) {
        this.carTypeAndLabel = carTypeAndLabel;
    }
}
