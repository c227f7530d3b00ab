/*
 * Fills the fields shared by load and unload entries from the child elements of a load or unload
 * element, and hands a nested cargos element to CargosContentReader. Each field element is
 * consumed by parseContent, so the loop resumes after that element's end tag. Coordinates and
 * times use the lenient parsers and become 0 or null when malformed.
 */
package pl.dordero.spedycja.protocol.parser;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.dordero.spedycja.protocol.AbstractLoadMessage;

public abstract class AbstractLoadContentReader extends
		AbstractContentReader {

	/**
	 * Expects the parser on the load or unload START_TAG and returns on the first END_TAG named
	 * load or unload. Start tags with other names are skipped but not consumed, so known elements
	 * nested inside them are still read.
	 */
	protected void fillAbstractLoad(AbstractLoadMessage load,
			XmlPullParser parser) throws XmlPullParserException, IOException,
			ParseException {
		CargosContentReader cargosContentReader = new CargosContentReader();
		boolean done = false;
		// This is the depth of the opening tag. Any shallower event, such as the parent's end tag
		// or END_DOCUMENT, means the closing tag never came, and a ParseException is thrown.
		int parserDepth = parser.getDepth();
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String elementName = parser.getName();
				if (elementName.equals("location_no")) {
					load.locationNo = parseContent(parser);
				}
				if (elementName.equals("name")) {
					load.name = parseContent(parser);
				}
				if (elementName.equals("street")) {
					load.street = parseContent(parser);
				}
				if (elementName.equals("no")) {
					load.no = parseContent(parser);
				}
				if (elementName.equals("app_no")) {
					load.appNo = parseContent(parser);
				}
				if (elementName.equals("city")) {
					load.city = parseContent(parser);
				}
				if (elementName.equals("zip")) {
					load.zip = parseContent(parser);
				}
				if (elementName.equals("country")) {
					load.country = parseContent(parser);
				}
				if (elementName.equals("lat")) {
					load.lat = parseDoubleOrDefault(parseContent(parser));
				}
				if (elementName.equals("lon")) {
					load.lon = parseDoubleOrDefault(parseContent(parser));
				}
				if (elementName.equals("start_time")) {
					load.startTime = parseDate(parseContent(parser));
				}
				if (elementName.equals("stop_time")) {
					load.stopTime = parseDate(parseContent(parser));
				}
				if (elementName.equals("comment")) {
					load.comment = parseContent(parser);
				}
				if (elementName.equals("cargos")) {
					load.cargos = cargosContentReader.readContent(parser);
				}
			} else if (eventType == XmlPullParser.END_TAG
					&& (parser.getName().equals("load") || parser.getName()
							.equals("unload"))) {
				done = true;
			} else if (parserDepth > parser.getDepth()) {
				throw new ParseException("Xml content reader error", 0);
			}
		}
	}
}
