/*
 * Builds one UnloadMessage by handing it and the parser to the inherited fillAbstractLoad, which
 * fills every field, then returns it.
 */
package pl.dordero.spedycja.protocol.parser;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.dordero.spedycja.protocol.UnloadMessage;

public class UnloadContentReader extends AbstractLoadContentReader {

	public UnloadMessage readContent(XmlPullParser parser)
			throws XmlPullParserException, IOException, ParseException {

		UnloadMessage unload = new UnloadMessage();

		fillAbstractLoad(unload, parser);
		
		return unload;
	}

}
