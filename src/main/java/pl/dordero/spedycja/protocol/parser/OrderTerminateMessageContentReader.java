package pl.dordero.spedycja.protocol.parser;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.dordero.spedycja.protocol.DorderoMessage;
import pl.dordero.spedycja.protocol.OrderTerminateMessage;

/**
 * Fills an order-terminate message from the body of dordero_message and returns after its end tag.
 * Elements are matched by name at any depth, and a repeated one overwrites the earlier value.
 */
public class OrderTerminateMessageContentReader extends AbstractMessageContentReader {

	@Override
	public DorderoMessage readContent(XmlPullParser parser)
			throws XmlPullParserException, IOException, ParseException {
		
		OrderTerminateMessage message = new OrderTerminateMessage();

		boolean done = false;
		int parserDepth = parser.getDepth();

		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String elementName = parser.getName();

				if (elementName.equals("msg_id")) {
					message.msgId = parseContent(parser);
				}

				if (elementName.equals("order_id")) {
					message.orderId = parseContent(parser);
				}

				if (elementName.equals("comment")) {
					message.comment = parseContent(parser);
				}

				if (elementName.equals("terminate")) {
					message.terminate = parseBoolean(parseContent(parser));
				}

			} else if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equals("dordero_message")) {
				done = true;
			} else {

				// Being shallower than at entry, as at END_DOCUMENT where depth is 0, means the
				// closing dordero_message tag never came; throwing ends what would otherwise be an
				// endless loop.
				if (parserDepth > parser.getDepth()) {
					throw new ParseException("Xml content reader error", 0);
				}
			}
		}
		return message;
	}

}
