/*
 * Mutable state of one order in public fields: identity, status flags, the assigned car and its
 * position, route, pickup and drop-off destinations, pricing and rating. Its methods compare the
 * current status and car against stored previous values to detect changes, and let ActiveOrders
 * ask whether this order still needs polling.
 */
package sk.dorravio.vbtaxi.data;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;

public class Order {

    /* ---------
    ** Premenné
    ** --------- */

    // Identifikácia
    public int id = 0;
    public String hash = null;

    // Stav objednávky
    public boolean isCompleted = false;
    public boolean newDataReceived = false;
    public boolean carChanged = false;
    public boolean onCreateLoadingDismiss = false;
    public boolean onCarAcceptLoadingDismiss = false;
    public boolean onSaveDestinationsLoadingDismiss = false; // Dialóg s načítavaní pri uložení koncových adries
    public boolean searchingForCar = false;

    // Objednané auto
    public CarAvailable carAvailableInService = null;
    public ArrayList<CarAvailable> carsAvailableInService = new ArrayList<>();
    public ArrayList<Integer> searchingForBrands = new ArrayList<>();
    public int carId = 0;
    public double carLat = 0;
    public double carLng = 0;
    public String carNumber = null; // ŠPZ
    public String carLabel = null; // Výrobca a model
    public String carPhone = null; // Telefónne číslo
    public boolean carLost = false;
    public boolean carLostInService = false;
    public boolean carLostAsked = false;
    public String carLostReason;

    /**
     * prevCarId and prevStatus are the baselines that carChanged() and statusChanged() compare
     * against; nothing in this class updates them.
     */
    public int prevCarId = 0;
    public String prevStatus;
    public String status;

    // Trasa
    public ArrayList<LatLng> route = new ArrayList<>();

    // Odhadovaný čas príchodu vozidla
    public int eta = -1;

    // Údaje o objednávke
    public int timeRaw = -1;
    public Calendar time; // Objekt dňa a hodiny/minút
    public String dateTime; // Deň a hodina/minúta
    public String paymentType;
    public String address; // Adresa
    public String name; // Meno objednávateľa objednávky
    public String phone; // Telefónne číslo
    public Destination pickUp;
    public String undercharge;
    public ArrayList<Voucher> vouchers;

    // Koncové adresy
    public ArrayList<Destination> dropOffs;
    public ArrayList<Destination> dropOffsTemp = new ArrayList<>();
    public boolean useDropOffsTemp = false;
    public boolean askAboutDestinations = false;

    public String from;
    public String to;
    public String price;
    public boolean ratingExists;
    public double lat;
    public double lng;
    public String note;

    // Hodnotenie
    public int ratingOverall;
    public int ratingDriver;
    public String ratingComment;

    // Ostatné
    public boolean playedArrivedSound = false;


    /* ---------
    ** Metódy
    ** --------- */

    public boolean shouldContinuouslyUpdate() {

        // A null status counts as needing updates; only the exact string "asleep" stops polling.
        if (status == null) return true;

        return !status.equals("asleep");
    }

    /**
     * eta is an int, so the string-to-double round trip returns its plain decimal text, e.g. 7
     * gives "7" and the initial -1 gives "-1".
     */
    public String roundedEta() {

        String etaStr = String.valueOf(eta);

        return String.valueOf((int) Math.round(Double.parseDouble(etaStr)));
    }

    public boolean statusChanged() {

        // A null status reports a change before prevStatus is ever read.
        if (status == null) return true;

        return !prevStatus.equals(status);
    }

    /**
     * Separate from the carChanged field: compares ids, so prevCarId 0 and carId 12 gives true.
     */
    public boolean carChanged() {

        return prevCarId != carId;
    }

}
