package pl.dordero.spedycja.protocol.parser;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.dordero.spedycja.protocol.DorderoMessage;
import pl.dordero.spedycja.protocol.RoadAckMessage;

/**
 * Fills a road acknowledgement from the body of dordero_message. The msg_id, confirmation_msg_id,
 * comment and confirmed elements are matched at any depth, and later copies overwrite earlier
 * ones.
 */
public class RoadAckMessageContentReader extends AbstractMessageContentReader {

	@Override
	public DorderoMessage readContent(XmlPullParser parser)
			throws XmlPullParserException, IOException, ParseException {
		
		RoadAckMessage message = new RoadAckMessage();

		boolean done = false;
		int parserDepth = parser.getDepth();

		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String elementName = parser.getName();

				if (elementName.equals("msg_id")) {
					message.msgId = parseContent(parser);
				}

				if (elementName.equals("confirmation_msg_id")) {
					message.confirmationMsgId = parseContent(parser);
				}

				if (elementName.equals("comment")) {
					message.comment = parseContent(parser);
				}

				if (elementName.equals("confirmed")) {
					message.confirmed = parseBoolean(parseContent(parser));
				}

			} else if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equals("dordero_message")) {
				done = true;
			} else {

				// Being shallower than at entry, as at END_DOCUMENT, means the closing
				// dordero_message tag is missing; the exception ends the loop.
				if (parserDepth > parser.getDepth()) {
					throw new ParseException("Xml content reader error", 0);
				}
			}
		}
		return message;
	}

}
