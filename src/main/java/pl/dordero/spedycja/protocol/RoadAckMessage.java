/*
 * Holds the id of a confirmed message, a comment and a confirmed flag; toXmlString throws
 * UnsupportedOperationException, so it cannot be serialised.
 */
package pl.dordero.spedycja.protocol;

public class RoadAckMessage extends DorderoMessage {

	public static final String TYPE = "road_ack";

	@Override
	public String toXmlString() {
		throw new UnsupportedOperationException(
				"Road ack message can't be sent from the client");
	}

	public String confirmationMsgId;
	public String comment;
	public boolean confirmed;

}
