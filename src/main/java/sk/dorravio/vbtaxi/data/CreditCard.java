/*
 * Plain record of one payment card, with a flag marking the main card.
 */
package sk.dorravio.vbtaxi.data;

public class CreditCard {
	public int id;
	public String brand, number, expiration;
	public boolean main;
}
