/*
 * Builds one CargoMessage from the children of a cargo element. Numbers are read leniently, so a
 * malformed quantity, weight or temperature becomes 0 instead of failing the message.
 * CargosContentReader passes the parser on the cargo start tag, and this returns on the first
 * cargo end tag.
 */
package pl.dordero.spedycja.protocol.parser;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.dordero.spedycja.protocol.CargoMessage;

public class CargoContentReader extends AbstractContentReader {

	public CargoMessage readContent(XmlPullParser parser)
			throws XmlPullParserException, IOException, ParseException {
		CargoMessage cargo = new CargoMessage();
		boolean done = false;
		// Events shallower than the cargo start tag, such as the cargos end tag, throw
		// ParseException.
		int parserDepth = parser.getDepth();
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String elementName = parser.getName();
				if (elementName.equals("order_id")) {
					cargo.orderId = parseContent(parser);
				}
				if (elementName.equals("cargo_name")) {
					cargo.cargoName = parseContent(parser);
				}
				if (elementName.equals("quantity")) {
					cargo.quantity = parseDoubleOrDefault(parseContent(parser));
				}
				if (elementName.equals("unit")) {
					cargo.unit = parseContent(parser);
				}
				if (elementName.equals("total_weight")) {
					cargo.totalWeight = parseDoubleOrDefault(parseContent(parser));
				}
				if (elementName.equals("comment")) {
					cargo.comment = parseContent(parser);
				}
				if (elementName.equals("temp_control")) {
					// Only the exact text "1" sets true. "true", " 1" or an empty element give
					// false, unlike parseBoolean, which trims and also accepts "true".
					if (parseContent(parser).equals("1")) {
						cargo.tempControl = true;
					} else {
						cargo.tempControl = false;
					}
				}
				if (elementName.equals("min_temp")) {
					// A missing min_temp or max_temp leaves the field as CargoMessage initialised
					// it, while a malformed one sets 0.
					cargo.minTemp = parseDoubleOrDefault(parseContent(parser));
				}
				if (elementName.equals("max_temp")) {
					cargo.maxTemp = parseDoubleOrDefault(parseContent(parser));
				}
			} else if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equals("cargo")) {
				done = true;
			} else if (parserDepth > parser.getDepth()) {
				throw new ParseException("Xml content reader error", 0);
			}
		}
		return cargo;
	}
}
