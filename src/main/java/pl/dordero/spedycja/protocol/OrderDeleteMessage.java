/*
 * Holds only the id of an order to delete; toXmlString throws UnsupportedOperationException, so it
 * cannot be serialised.
 */
package pl.dordero.spedycja.protocol;

public class OrderDeleteMessage extends DorderoMessage {

	public static final String TYPE = "order_delete";

	@Override
	public String toXmlString() {
		throw new UnsupportedOperationException(
				"Order delete messages can't be sent from the client");
	}

	public String orderId;

}
