/*
 * Common fields of an order message: identifiers, assigned driver and vehicles, and the load and
 * unload stops. toXmlString throws UnsupportedOperationException here, so these cannot be
 * serialised through this class.
 */
package pl.dordero.spedycja.protocol;

import java.util.List;

public abstract class AbstractOrderMessage extends DorderoMessage {
	public String orderId;
	public String name;
	public String contract;
	public String driverId;
	public String driverName;
	public String vehicleId;
	public String trailerId;
	public String comment;

	public List<LoadMessage> loads;
	public List<UnloadMessage> unloads;

	@Override
	public String toXmlString() {
		throw new UnsupportedOperationException(
				"Order messages can't be sent from the client");
	}
}
