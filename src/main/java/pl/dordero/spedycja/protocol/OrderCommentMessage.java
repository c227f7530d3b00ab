/*
 * Holds an order id and comment; toXmlString throws UnsupportedOperationException, so this type
 * cannot be serialised for sending.
 */
package pl.dordero.spedycja.protocol;

public class OrderCommentMessage extends DorderoMessage {

	public static final String TYPE = "order_comment";

	@Override
	public String toXmlString() {
		throw new UnsupportedOperationException(
				"Order comment messages can't be sent from the client");
	}

	public String orderId;
	public String comment;
}
