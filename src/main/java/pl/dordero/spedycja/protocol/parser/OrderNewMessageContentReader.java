/*
 * Reads an order new message using only the common order fields and the loads and unloads lists
 * handled by AbstractOrderMessageContentReader. It adds no elements of its own.
 */
package pl.dordero.spedycja.protocol.parser;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.dordero.spedycja.protocol.DorderoMessage;
import pl.dordero.spedycja.protocol.OrderNewMessage;

public class OrderNewMessageContentReader extends
		AbstractOrderMessageContentReader {

	@Override
	public DorderoMessage readContent(XmlPullParser parser)
			throws XmlPullParserException, IOException, ParseException {
		OrderNewMessage message = new OrderNewMessage();
		fillAbstractOrderMessage(message, parser);
		return message;
	}
}
