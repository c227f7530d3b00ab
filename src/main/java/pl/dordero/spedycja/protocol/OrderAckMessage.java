/*
 * Serialises an acknowledgement of an order as header, message id and timestamp, then the escaped
 * order id and the closing tag.
 */
package pl.dordero.spedycja.protocol;

public class OrderAckMessage extends DorderoMessage {
	public static final String TYPE = "order_ack";

	public String orderId;

	@Override
	public String toXmlString() {
		return xmlMessageHeaderForType(TYPE)
				+ xmlMsgIdTag()
				+ xmlTimestampTag()				
				+ "<order_id>" 
				+ escapeContent(orderId)
				+ "</order_id>"
				+ xmlMessageEnd();		
	}
}
