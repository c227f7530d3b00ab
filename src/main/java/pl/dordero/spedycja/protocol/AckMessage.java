/*
 * Serialises an acknowledgement of another message as header, message id and timestamp, then the
 * escaped id being acknowledged.
 */
package pl.dordero.spedycja.protocol;

public class AckMessage extends DorderoMessage {
	public static final String TYPE = "ack";
	
	public String ackMsgId;

	@Override
	public String toXmlString() {
		return xmlMessageHeaderForType(TYPE)
				+ xmlMsgIdTag()
				+ xmlTimestampTag()				
				+ "<ack_msg_id>" 
				+ escapeContent(ackMsgId)
				+ "</ack_msg_id>"
				+ xmlMessageEnd();		
	}
	
}
