/*
 * Builds one LoadMessage by running the shared load/unload field loop of
 * AbstractLoadContentReader. The parser must be on the load start tag and is left on its end tag.
 */
package pl.dordero.spedycja.protocol.parser;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.dordero.spedycja.protocol.LoadMessage;

public class LoadContentReader extends AbstractLoadContentReader {

	public LoadMessage readContent(XmlPullParser parser)
			throws XmlPullParserException, IOException, ParseException {
		LoadMessage load = new LoadMessage();
		fillAbstractLoad(load, parser);
		return load;
	}
}
