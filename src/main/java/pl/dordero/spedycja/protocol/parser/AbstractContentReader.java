/*
 * Shared helpers for the pull-parser readers: parseContent pulls the text of the current element,
 * and the parse methods turn that text into longs, ints, doubles, dates and booleans. The strict
 * helpers (parseLong, parseInt, parseDouble) throw ParseException, so a bad value aborts the whole
 * message. The lenient ones fall back to 0, null or false.
 */
package pl.dordero.spedycja.protocol.parser;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AbstractContentReader {

	/**
	 * Named after the runtime class, so warnings raised by subclasses appear under the subclass's
	 * logger.
	 */
	private final Logger log = Logger.getLogger(this.getClass());

	/**
	 * Must be called on an element's START_TAG. It appends each event's text until the END_TAG at
	 * the starting depth, which is the element's own end tag, and leaves the parser there. An
	 * empty element yields "".
	 */
	protected String parseContent(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		String content = "";
		int parserDepth = parser.getDepth();

		while (parser.next() != XmlPullParser.END_TAG
				|| parser.getDepth() != parserDepth) {
			content += parser.getText();
		}

		return content;
	}

	protected NumberFormat getNumberFormat() {
		// The decimal point is '.' and grouping is a space, so "1 234.5" parses as 1234.5 with the
		// separators fixed here rather than taken from the locale.
		DecimalFormat format = new DecimalFormat();
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		symbols.setGroupingSeparator(' ');
		format.setDecimalFormatSymbols(symbols);
		return format;
	}

	protected long parseLong(String string) throws ParseException {
		try {
			return Long.parseLong(string);
		} catch (NumberFormatException e) {
			// Error offset 0 is used for every failure, including null input, which Long.parseLong
			// also rejects with NumberFormatException.
			throw new ParseException("Unable to parse long: " + string, 0);
		}
	}

	protected int parseInt(String string) throws ParseException {
		try {
			return Integer.parseInt(string);
		} catch (NumberFormatException e) {
			throw new ParseException("Unable to parse int: " + string, 0);
		}
	}

	protected double parseDouble(String string) throws ParseException {
		NumberFormat numberFormat = getNumberFormat();

		Number number = numberFormat.parse(string);
		if (number == null) {
			throw new ParseException("Unable to parse number: " + string, 0);
		} else {
			return number.doubleValue();
		}
	}

	/**
	 * Any failure logs a warning and yields 0, so "" or "abc" give 0.0. NumberFormat.parse reads
	 * only a leading number, so "2.5t" gives 2.5.
	 */
	protected double parseDoubleOrDefault(String string) throws ParseException {
		double d = 0;
		NumberFormat numberFormat = getNumberFormat();
		Number number;
		try {
			number = numberFormat.parse(string);
		} catch (Exception e) {
			log.warn("Unable to parse number: " + string);
			return d;
		}
		if (number != null) {
			return number.doubleValue();
		}
		log.warn("Unable to parse number: " + string);
		return d;
	}

	protected DateFormat getDateFormat() {
		// A new formatter is made on each call, so no SimpleDateFormat instance is shared between
		// calls.
		DateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm z",
				new Locale("pl_PL"));
		return format;
	}

	protected Date parseDate(String string) throws ParseException {
		DateFormat format = getDateFormat();
		Date date = null;
		// Any parse failure is swallowed and null is returned, so a malformed date never stops the
		// message.
		try {
			date = format.parse(string);
		} catch (Exception e) {
		}
		return date;
	}

	protected boolean parseBoolean(String string) {
		// Matching is case-sensitive after trimming: " 1 " and "true" give true, while "TRUE",
		// "yes" and null give false.
		return string == null ? false
				: string.trim().equals("true") || string.trim().equals("1") ? true
						: false;
	}
}
