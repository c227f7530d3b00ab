/*
 * Reads a configuration message, keeping its msg_id text and a numeric functionality value, and
 * passes over any other element. It starts with the parser on the dordero_message start tag and
 * finishes on its end tag. It throws ParseException if an event comes from above that depth.
 */
package pl.dordero.spedycja.protocol.parser;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.dordero.spedycja.protocol.ConfigurationMessage;
import pl.dordero.spedycja.protocol.DorderoMessage;

public class ConfigurationContentReader extends AbstractMessageContentReader {

	@Override
	public DorderoMessage readContent(XmlPullParser parser)
			throws XmlPullParserException, IOException, ParseException {
		ConfigurationMessage message = new ConfigurationMessage();
		
		boolean done = false;
		int parserDepth = parser.getDepth();
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String elementName = parser.getName();
				if (elementName.equals("msg_id")) {
					// A missing msg_id leaves the field as ConfigurationMessage initialised it.
					message.msgId = parseContent(parser);
				}
				if (elementName.equals("functionality")) {
					// Parsed as a whole long with no trimming. Any non-integer text throws, and
					// DorderoMessageParser then drops the whole message.
					message.functionality = parseLong(parseContent(parser));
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
