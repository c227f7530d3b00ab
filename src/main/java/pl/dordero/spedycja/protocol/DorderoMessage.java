package pl.dordero.spedycja.protocol;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Base class for all protocol messages. Subclasses build their XML by joining the header, msg_id,
 * timestamp, body and end tag, in that order.
 */
public abstract class DorderoMessage {

	/**
	 * Identifier of the message.
	 */
	public String msgId;
	public long timestamp;

	/**
	 * Returns message as XML string representation to be sent to server.
	 * 
	 * @return message as XML
	 */
	public abstract String toXmlString();

	/**
	 * type is inserted without escaping. Every caller here passes a TYPE constant.
	 */
	protected String xmlMessageHeaderForType(String type) {
		return "<dordero_message type=\"" + type + "\">";
	}

	protected String xmlMsgIdTag() {
		return "<msg_id>" + msgId + "</msg_id>";
	}

	protected String xmlTimestampTag() {
		return "<timestamp>" + timestamp + "</timestamp>";
	}

	protected String xmlMessageEnd() {
		return "</dordero_message>";
	}

	/**
	 * Escapes XML special characters. For example, "a<b" becomes "a&lt;b". A null text stays null
	 * and is written as "null".
	 */
	protected String escapeContent(String text) {
		return StringEscapeUtils.escapeXml(text);
	}

}
