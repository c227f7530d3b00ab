/*
 * Entry point of protocol parsing. parse feeds one XML string to a single reusable pull parser,
 * checks the root element, and hands the parser to the reader registered for the type attribute.
 * The readers in the map are created once and reused for every call. All failures are logged at
 * debug level and turn into a null result, so callers see only a message or null.
 */
package pl.dordero.spedycja.protocol.parser;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.dordero.spedycja.protocol.DorderoMessage;

/**
 * Turns one XML string into an DorderoMessage, picking the reader from the root's type attribute.
 */
public class DorderoMessageParser {

	/**
	 * Maps the type attribute value to its reader. order_status_list and road_status_list go to
	 * separate instances of the same reader class, so both types parse alike. A type with no entry
	 * yields null.
	 */
	private Map<String, AbstractMessageContentReader> contentReadersMap;

	/**
	 * Shared across calls and reset by setInput, so calls to parse on one instance must not
	 * overlap.
	 */
	private XmlPullParser parser;

	private final Logger log = Logger.getLogger(this.getClass());

	public DorderoMessageParser() {
		contentReadersMap = new HashMap<String, AbstractMessageContentReader>();
		contentReadersMap.put("ack", new AckMessageContentReader());
		contentReadersMap.put("order_new", new OrderNewMessageContentReader());
		contentReadersMap.put("order_edit", new OrderEditMessageContentReader());
		contentReadersMap.put("order_delete",
				new OrderDeleteMessageContentReader());
		contentReadersMap.put("order_terminate", new OrderTerminateMessageContentReader());
		contentReadersMap.put("road_status_list", new RoadStatusListMessageContentReader());
		contentReadersMap.put("road_ack", new RoadAckMessageContentReader());
		contentReadersMap.put("configuration", new ConfigurationContentReader());
		contentReadersMap.put("order_status_list", new RoadStatusListMessageContentReader());
		
		try {
			// If creation fails, parser stays null. Every later parse then throws
			// NullPointerException, which the catch-all turns into a null result.
			parser = XmlPullParserFactory.newInstance().newPullParser();
		} catch (XmlPullParserException e) {
			log.error("DorderoMessageParser: unable to create xml parser", e);
		}
	}

	/**
	 * Returns null when the root is not dordero_message, the type is missing, empty or
	 * unregistered, or the reader throws, for example on a non-numeric timestamp in an order
	 * message.
	 */
	public DorderoMessage parse(String message) {
		DorderoMessage dorderoMessage = null;
		try {
			parser.setInput(new StringReader(message));
			// The first event returned must be the dordero_message start tag, and the reader
			// continues from that position. An empty namespace selects the unprefixed type
			// attribute.
			if (parser.next() == XmlPullParser.START_TAG
					&& parser.getName().equals("dordero_message")
					&& parser.getAttributeValue("", "type") != null
					&& !parser.getAttributeValue("", "type").equals("")) {
				String type = parser.getAttributeValue("", "type");
				log.debug("DorderoMessageParser: found type " + type);

				AbstractMessageContentReader messageContentReader = contentReadersMap
						.get(type);
				if (messageContentReader != null) {
					dorderoMessage = messageContentReader.readContent(parser);
				} else {
					log.debug("DorderoMessageParser: unknown message type: "
							+ type);
				}
			} else {
				log.debug("DorderoMessageParser: not a valid start tag dordero_message, we're doomed");
			}
		} catch (XmlPullParserException e) {
			log.debug(
					"DorderoMessageParser: not a valid dordero_message, we're doomed ",
					e);
		} catch (IOException e) {
			log.debug(
					"DorderoMessageParser: not a valid dordero_message, we're doomed ",
					e);
		} catch (ParseException e) {
			log.debug(
					"DorderoMessageParser: not a valid dordero_message, we're doomed ",
					e);
		} catch (Exception e) {
			// Also reached for runtime exceptions, such as the NullPointerException from a parser
			// that could not be created. Like the other handlers, it only logs.
			log.debug(
					"DorderoMessageParser: not a valid dordero_message, we're doomed ",
					e);
		}
		return dorderoMessage;
	}
}
