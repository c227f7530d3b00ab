/*
 * Gathers the load elements of a load list into LoadMessage objects in document order. The same
 * reader serves loads, loads_new, loads_edit and loads_delete, since the end tag of any of those
 * closes the list.
 */
package pl.dordero.spedycja.protocol.parser;

import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.dordero.spedycja.protocol.LoadMessage;

public class LoadsContentReader extends AbstractContentReader {

	public List<LoadMessage> readContent(XmlPullParser parser)
			throws XmlPullParserException, IOException, ParseException {
		List<LoadMessage> loadsList = new LinkedList<LoadMessage>();
		LoadContentReader loadContentReader = new LoadContentReader();
		boolean done = false;

		// Depth of the list's start tag. A shallower event before a closing tag throws
		// ParseException.
		int parserDepth = parser.getDepth();
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("load")) {
					LoadMessage load = loadContentReader.readContent(parser);
					if (load != null) {
						loadsList.add(load);
					}
				}
			} else if (eventType == XmlPullParser.END_TAG
					&& (parser.getName().equals("loads")
							|| parser.getName().equals("loads_edit")
							|| parser.getName().equals("loads_new") || parser
								.getName().equals("loads_delete"))) {
				done = true;
			} else if (parserDepth > parser.getDepth()) {
				throw new ParseException("Xml content reader error", 0);
			}
		}
		// An empty list becomes null, so a list element with no load entries, such as an empty
		// loads_delete, leaves the message field null.
		if (loadsList.size() <= 0) {
			loadsList = null;
		}
		return loadsList;
	}
}
