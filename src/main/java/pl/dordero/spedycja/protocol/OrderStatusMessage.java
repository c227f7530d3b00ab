/*
 * Serialises a status change of an order: header, message id, timestamp, the escaped order id, the
 * integer status written as plain digits, and an escaped comment.
 */
package pl.dordero.spedycja.protocol;

public class OrderStatusMessage extends DorderoMessage {
	public static final String TYPE = "order_status";

	public String orderId;
	public int status;
	public String comment;

	@Override
	public String toXmlString() {
		return xmlMessageHeaderForType(TYPE)
				+ xmlMsgIdTag()
				+ xmlTimestampTag()				
				+ "<order_id>" 
				+ escapeContent(orderId)
				+ "</order_id><status>"
				+ status
				+ "</status><comment>"
				+ escapeContent(comment)
				+ "</comment>"
				+ xmlMessageEnd();		
	}
}
