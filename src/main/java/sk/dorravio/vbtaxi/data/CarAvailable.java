/*
 * Immutable offer of a car for an order, built either bare from id, wait time and hash, or from
 * full server fields that the second constructor turns into display strings.
 */
package sk.dorravio.vbtaxi.data;

public class CarAvailable {

	public final boolean available;
	public final int carId;
	public final String time, hash, brandName, brandModel, price, priceDiscounted, discount, prompt;
	public final int brandId;


	public CarAvailable(final int carId, final String time, final String hash) {

		this.carId = carId;
		this.time = time;
		this.hash = hash;
		available = true;
		brandId = 0;
		brandName = brandModel = price = priceDiscounted = discount = prompt = null;
	}


	public CarAvailable(final int carId, final String time, final String hash, final boolean available, final int brandId, final String brandName, final String brandModel, final String discount, final String price, final String priceDiscounted, final String prompt) {


		// When available, time must be numeric text, otherwise parseDouble throws; "4.6" rounds to
		// 5 and becomes "5 min.".
		String roundedTime = available ? String.valueOf((int) Math.round(Double.parseDouble(time))) : time;

		this.carId = available ? carId : 0;
		this.time = available ? roundedTime + " min." : null;
		this.hash = available ? hash : null;
		this.available = available;
		this.brandId = brandId;
		this.brandName = brandName;
		this.brandModel = brandModel;
		// A non-empty discount "10" becomes "10 %", and priceDiscounted is filled only when that
		// discount is set; unavailable cars keep id 0 and null time, hash and prices.
		this.discount = available && discount != null && !discount.isEmpty() ? discount + " %" : null;
		this.price = available ? price + " €" : null;
		this.priceDiscounted = available && this.discount != null ? priceDiscounted + " €" : null;
		this.prompt = prompt != null && !prompt.isEmpty() ? prompt : null;
	}
}
