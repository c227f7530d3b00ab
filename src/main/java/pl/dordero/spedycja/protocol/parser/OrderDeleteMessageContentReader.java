/*
 * Reads an order delete message, which carries only msg_id and order_id as text.
 * DorderoMessageParser calls it with the parser on the dordero_message start tag, and it returns
 * on that element's end tag. Fields whose elements are absent keep the values OrderDeleteMessage
 * gives them.
 */
package pl.dordero.spedycja.protocol.parser;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.dordero.spedycja.protocol.DorderoMessage;
import pl.dordero.spedycja.protocol.OrderDeleteMessage;

public class OrderDeleteMessageContentReader extends
		AbstractMessageContentReader {

	@Override
	public DorderoMessage readContent(XmlPullParser parser)
			throws XmlPullParserException, IOException, ParseException {
		OrderDeleteMessage message = new OrderDeleteMessage();
		
		boolean done = false;
		int parserDepth = parser.getDepth();
		// Other elements are ignored. A shallower event before the dordero_message end tag throws.
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String elementName = parser.getName();
				if (elementName.equals("msg_id")) {
					// Reading the text moves the parser to this element's end tag, so the loop
					// continues with the next sibling.
					message.msgId = parseContent(parser);
				}
				if (elementName.equals("order_id")) {
					message.orderId = parseContent(parser);
				}
			} else if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equals("dordero_message")) {
				done = true;
			} else if (parserDepth > parser.getDepth()) {
				throw new ParseException("Xml content reader error", 0);
			}
		}
		
		return message;
	}
}
