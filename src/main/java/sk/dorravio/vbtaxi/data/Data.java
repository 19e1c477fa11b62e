package sk.dorravio.vbtaxi.data;

/**
 * Static holder for data passed between screens.
 */
public class Data {
    /* -----------
    ** Objednávky
    ** ----------- */
    public static Order orderRepeat; // V prípade opakovania objedávky
}
