/*
 * Collects every cargo element found inside a cargos element into a list, in document order, by
 * handing each one to a CargoContentReader. Start tags with other names are passed over.
 */
package pl.dordero.spedycja.protocol.parser;

import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.dordero.spedycja.protocol.CargoMessage;

public class CargosContentReader extends AbstractContentReader {

	public List<CargoMessage> readContent(XmlPullParser parser)
			throws XmlPullParserException, IOException, ParseException {
		// Unlike LoadsContentReader, an empty cargos element gives an empty list rather than null.
		List<CargoMessage> cargosList = new LinkedList<CargoMessage>();
		CargoContentReader cargoContentReader = new CargoContentReader();
		boolean done = false;

		// Depth of the cargos start tag. A shallower event before its end tag throws
		// ParseException.
		int parserDepth = parser.getDepth();
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("cargo")) {
					CargoMessage cargo = cargoContentReader.readContent(parser);
					if (cargo != null) {
						cargosList.add(cargo);
					}
				}
			} else if (eventType == XmlPullParser.END_TAG
					&& parser.getName().equals("cargos")) {
				done = true;
			} else if (parserDepth > parser.getDepth()) {
				throw new ParseException("Xml content reader error", 0);
			}
		}
		return cargosList;
	}
}
