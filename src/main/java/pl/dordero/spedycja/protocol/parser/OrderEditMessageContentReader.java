/*
 * Reads an order edit message. The shared loop in fillAbstractOrderMessage fills the common order
 * fields, and the readElement override adds the new, delete and edit lists for both loads and
 * unloads.
 */
package pl.dordero.spedycja.protocol.parser;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.dordero.spedycja.protocol.AbstractOrderMessage;
import pl.dordero.spedycja.protocol.DorderoMessage;
import pl.dordero.spedycja.protocol.OrderEditMessage;

public class OrderEditMessageContentReader extends
		AbstractOrderMessageContentReader {

	@Override
	public DorderoMessage readContent(XmlPullParser parser)
			throws XmlPullParserException, IOException, ParseException {
		OrderEditMessage message = new OrderEditMessage();
		fillAbstractOrderMessage(message, parser);
		return message;
	}

	@Override
	protected void readElement(AbstractOrderMessage genericMessage, XmlPullParser parser)
			throws XmlPullParserException, IOException, ParseException {
		// The common elements are handled first. Names like loads_new match none of them, so super
		// leaves the parser on the start tag for the checks below.
		super.readElement(genericMessage, parser);
		// The extra lists are read only when the message is an OrderEditMessage, which is what
		// readContent passes. Otherwise those elements are skipped like unknown ones.
		if (genericMessage instanceof OrderEditMessage) {
			OrderEditMessage message = (OrderEditMessage) genericMessage;
			String elementName = parser.getName();
			if (elementName.equals("loads_new")) {
				// Shares the reader used for plain loads. It stops on the loads_new end tag and
				// returns null when the list is empty.
				message.loadsNew = loadsContentReader
						.readContent(parser);
			}
			if (elementName.equals("unloads_new")) {
				message.unloadsNew = unloadsContentReader
						.readContent(parser);
			}
			if (elementName.equals("loads_delete")) {
				message.loadsDelete = loadsContentReader
						.readContent(parser);
			}
			if (elementName.equals("unloads_delete")) {
				message.unloadsDelete = unloadsContentReader
						.readContent(parser);
			}
			if (elementName.equals("loads_edit")) {
				message.loadsEdit = loadsContentReader
						.readContent(parser);
			}
			if (elementName.equals("unloads_edit")) {
				message.unloadsEdit = unloadsContentReader
						.readContent(parser);
			}
		}
	}
}
