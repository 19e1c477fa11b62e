package host;

import android.location.Address;
import android.location.Geocoder;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host's geocoder (Robolectric's own answers nothing): addresses computed from a
 * small table of Bratislava streets and back. Registered as a shadow in robolectric.properties.
 */
@Implements(Geocoder.class)
public class StreetGeocoder {

	/** The point answered for the city alone, as a real geocoder does. */
	static final double CITY_LAT = 48.1485965, CITY_LNG = 17.1077478;

	static final Object[][] STREETS = {
			{"Hlavné námestie", 48.1437, 17.1088}, {"Obchodná", 48.1466, 17.1075},
			{"Námestie SNP", 48.1447, 17.1120}, {"Hodžovo námestie", 48.1484, 17.1072},
			{"Šancová", 48.1540, 17.1110}, {"Mlynské nivy", 48.1460, 17.1290},
			{"Karadžičova", 48.1440, 17.1240}, {"Vajnorská", 48.1640, 17.1430},
			{"Račianska", 48.1670, 17.1300}, {"Panónska cesta", 48.1140, 17.1030},
			{"Einsteinova", 48.1310, 17.1110}, {"Predstaničné námestie", 48.1585, 17.1065},
			{"Ivanská cesta", 48.1700, 17.2080}, {"Karloveská", 48.1560, 17.0580},
			{"Dúbravská cesta", 48.1700, 17.0700}};

	@Implementation
	protected static boolean isPresent() {
		// Always true here; on Android it depends on whether the device has a geocoding backend.
		return true;
	}

	/** The nearest street of the table within 2 km; the house number grows with the distance. */
	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		// maxResults is ignored and the coordinates go unchecked, whereas Android throws
		// IllegalArgumentException outside ±90 latitude or ±180 longitude.
		List<Address> result = new ArrayList<>();
		Object[] nearest = null;
		double best = Double.MAX_VALUE;
		for (Object[] street : STREETS) {
			double d = metres(latitude, longitude, (Double) street[1], (Double) street[2]);
			if (d < best) {
				best = d;
				nearest = street;
			}
		}
		if (nearest != null && best < 2000) {
			result.add(address(nearest[0] + " " + (1 + (int) (best / 20)), latitude, longitude));
		}
		return result;
	}

	/** "Street [number][, city]": the street of the table whose name matches, or the city alone. */
	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		List<Address> result = new ArrayList<>();
		String wanted = plain(locationName.split(",")[0].replaceAll("\\s*\\d+\\w*\\s*$", ""));
		for (Object[] street : STREETS) {
			if (!wanted.isEmpty() && plain((String) street[0]).startsWith(wanted)) {
				result.add(address(locationName, (Double) street[1], (Double) street[2]));
				return result;
			}
		}
		if (wanted.equals("bratislava")) {
			result.add(address("Bratislava", CITY_LAT, CITY_LNG));
		}
		return result;
	}

	private static Address address(String line, double latitude, double longitude) {
		Address address = new Address(new Locale("sk", "SK"));
		address.setAddressLine(0, line.contains(",") ? line : line + ", Bratislava");
		address.setLocality("Bratislava");
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		return address;
	}

	private static String plain(String text) {
		return Normalizer.normalize(text.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	private static double metres(double lat1, double lng1, double lat2, double lng2) {
		double x = Math.toRadians(lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
		double y = Math.toRadians(lat2 - lat1);
		return Math.sqrt(x * x + y * y) * 6371000;
	}
}
