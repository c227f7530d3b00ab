/*
 * Reads an ack message, keeping the msg_id and ack_msg_id texts. Fields whose elements are missing
 * are left as AckMessage initialised them. The parser arrives on the dordero_message start tag and
 * is left on that element's end tag.
 */
package pl.dordero.spedycja.protocol.parser;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.dordero.spedycja.protocol.AckMessage;
import pl.dordero.spedycja.protocol.DorderoMessage;

public class AckMessageContentReader extends AbstractMessageContentReader {

	@Override
	public DorderoMessage readContent(XmlPullParser parser)
			throws XmlPullParserException, IOException, ParseException {
		AckMessage message = new AckMessage();
		
		boolean done = false;
		int parserDepth = parser.getDepth();
		// Unknown elements are ignored and the dordero_message end tag stops the loop. A shallower
		// event means the input ended early.
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String elementName = parser.getName();
				if (elementName.equals("msg_id")) {
					// parseContent moves the parser to this element's end tag, so the next loop
					// turn sees what follows it.
					message.msgId = parseContent(parser);
				}
				if (elementName.equals("ack_msg_id")) {
					message.ackMsgId = parseContent(parser);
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
