package sk.dorravio.vbtaxi.data;

/**
 * Pick-up or drop-off point; id, landmark and favorite stay 0 when unset.
 */
public class Destination {

    /* ---------
    ** Premenné
    ** --------- */

    // Identifikácia
    public int id = 0;

    // Stav
    public String status;

    // Adresa
    public String name; // Adresa

    // GPS
    public double lat = 0;
    public double lng = 0;

    // Údaje o objednávke
    public String type;
    public int landmark = 0; // Landmark ID
    public int favorite = 0;
}
