/*
 * Carries a numeric functionality value; toXmlString throws UnsupportedOperationException, so it
 * cannot be serialised.
 */
package pl.dordero.spedycja.protocol;

public class ConfigurationMessage extends DorderoMessage {

	public static final String TYPE = "configuration";

	@Override
	public String toXmlString() {
		throw new UnsupportedOperationException(
				"Order messages can't be sent from the client");
	}

	public long functionality;

}
