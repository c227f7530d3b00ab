/*
 * Base for readers of full order messages. fillAbstractOrderMessage drives the event loop,
 * readElement maps each child element onto the common order fields, and nested loads and unloads
 * go to the shared list readers. Subclasses add their own elements by overriding readElement and
 * calling super first.
 */
package pl.dordero.spedycja.protocol.parser;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.dordero.spedycja.protocol.AbstractOrderMessage;

public abstract class AbstractOrderMessageContentReader extends
		AbstractMessageContentReader {

	/**
	 * Reused across messages. LoadsContentReader keeps no state between calls and builds a fresh
	 * list each time.
	 */
	protected LoadsContentReader loadsContentReader = new LoadsContentReader();
	protected UnloadsContentReader unloadsContentReader = new UnloadsContentReader();

	/**
	 * Runs until the dordero_message end tag and hands every START_TAG to readElement.
	 */
	protected void fillAbstractOrderMessage(AbstractOrderMessage message,
			XmlPullParser parser) throws XmlPullParserException, IOException,
			ParseException {
		boolean done = false;
		// Depth of the dordero_message start tag. A shallower event, such as END_DOCUMENT, means
		// the message was cut off.
		int parserDepth = parser.getDepth();
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				readElement(message, parser);
			} else if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equals("dordero_message")) {
				done = true;
				return;
			} else if (parserDepth > parser.getDepth()) {
				throw new ParseException("Xml content reader error", 0);
			}
		}
	}

	/**
	 * Called on a START_TAG. The element names are distinct, so at most one branch fires. Unknown
	 * names leave the parser on the start tag, and the caller's loop then walks their children.
	 */
	protected void readElement(AbstractOrderMessage message, XmlPullParser parser)
			throws XmlPullParserException, IOException, ParseException {
		String elementName = parser.getName();
		if (elementName.equals("msg_id")) {
			message.msgId = parseContent(parser);
		}
		if (elementName.equals("timestamp")) {
			// A non-numeric timestamp throws ParseException, which aborts the whole message.
			message.timestamp = parseLong(parseContent(parser));
		}
		if (elementName.equals("order_id")) {
			message.orderId = parseContent(parser);
		}
		if (elementName.equals("vehicle_id")) {
			message.vehicleId = parseContent(parser);
		}
		if (elementName.equals("trailer_id")) {
			message.trailerId = parseContent(parser);
		}
		if (elementName.equals("driver_id")) {
			message.driverId = parseContent(parser);
		}
		if (elementName.equals("name")) {
			message.name = parseContent(parser);
		}
		if (elementName.equals("driver_name")) {
			message.driverName = parseContent(parser);
		}
		if (elementName.equals("contract")) {
			message.contract = parseContent(parser);
		}
		if (elementName.equals("comment")) {
			message.comment = parseContent(parser);
		}
		if (elementName.equals("loads")) {
			// loads becomes null, not an empty list, when the element holds no load entries.
			message.loads = loadsContentReader.readContent(parser);
		}
		if (elementName.equals("unloads")) {
			message.unloads = unloadsContentReader.readContent(parser);
		}
	}
}
