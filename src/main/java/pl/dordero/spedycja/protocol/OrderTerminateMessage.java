/*
 * Holds an order id, a comment and a terminate flag; toXmlString throws
 * UnsupportedOperationException, so it cannot be serialised.
 */
package pl.dordero.spedycja.protocol;

public class OrderTerminateMessage extends DorderoMessage {

	public static final String TYPE = "order_terminate";

	@Override
	public String toXmlString() {
		throw new UnsupportedOperationException(
				"Order terminate message can't be sent from the client");
	}

	public String orderId;
	public String comment;
	public boolean terminate;

}
