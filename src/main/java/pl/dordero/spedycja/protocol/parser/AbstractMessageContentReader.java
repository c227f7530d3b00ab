package pl.dordero.spedycja.protocol.parser;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.dordero.spedycja.protocol.DorderoMessage;

/**
 * Reads the body of one dordero_message.
 */
public abstract class AbstractMessageContentReader extends
		AbstractContentReader {

	/**
	 * Called with the parser on the dordero_message START_TAG. Returns once its END_TAG is reached.
	 */
	public abstract DorderoMessage readContent(XmlPullParser parser)
			throws XmlPullParserException, IOException, ParseException;
}
