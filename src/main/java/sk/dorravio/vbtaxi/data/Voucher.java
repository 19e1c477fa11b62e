/*
 * Plain record of a voucher: id, code, discount text and parent id.
 */
package sk.dorravio.vbtaxi.data;

public class Voucher {

	public int id;
	public String code, discount;
	public int parentId;
}
