/*
 * Serialises a refusal of an order: the usual header, message id and timestamp, then the escaped
 * order id and the escaped comment, in that order.
 */
package pl.dordero.spedycja.protocol;

public class OrderDenyMessage extends DorderoMessage {
	public static final String TYPE = "order_deny";

	public String orderId;
	public String comment;

	@Override
	public String toXmlString() {
		return xmlMessageHeaderForType(TYPE)
				+ xmlMsgIdTag()
				+ xmlTimestampTag()				
				+ "<order_id>" 
				+ escapeContent(orderId)
				+ "</order_id><comment>"
				+ escapeContent(comment)
				+ "</comment>"
				+ xmlMessageEnd();		
	}
}
