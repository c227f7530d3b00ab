/*
 * Collects unload elements from a list container into UnloadMessages, each read by one shared
 * UnloadContentReader. Reading stops at the end tag of unloads, unloads_edit, unloads_new or
 * unloads_delete, so one reader serves all four container forms. Any other end tag falls to the
 * depth check.
 */
package pl.dordero.spedycja.protocol.parser;

import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.dordero.spedycja.protocol.UnloadMessage;

public class UnloadsContentReader extends AbstractContentReader {

	public List<UnloadMessage> readContent(XmlPullParser parser)
			throws XmlPullParserException, IOException, ParseException {

		List<UnloadMessage> unloadsList = new LinkedList<UnloadMessage>();

		UnloadContentReader unloadContentReader = new UnloadContentReader();

		boolean done = false;
		int parserDepth = parser.getDepth();

		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("unload")) {
					UnloadMessage unload = unloadContentReader.readContent(parser);
					if(unload != null)
						unloadsList.add(unload);
				}
			} else if (eventType == XmlPullParser.END_TAG
					&& (parser.getName().equals("unloads") || 
							parser.getName().equals("unloads_edit") ||
									parser.getName().equals("unloads_new") ||
											parser.getName().equals("unloads_delete"))) {
				done = true;
			} else {

				if (parserDepth > parser.getDepth()) {
					throw new ParseException("Xml content reader error", 0);
				}

			}
		}
		// An empty container, such as <unloads/>, or one with no unload child yields null rather
		// than an empty list, so callers must check for null.
		if(unloadsList.size() <= 0)
			unloadsList = null;
		return unloadsList;
	}

}
