/*
 * Adds six lists of load and unload stops to add, change or remove; it inherits the throwing
 * toXmlString.
 */
package pl.dordero.spedycja.protocol;

import java.util.List;

public class OrderEditMessage extends AbstractOrderMessage {
	public static final String TYPE = "order_edit";

	public List<LoadMessage> loadsNew;
	public List<LoadMessage> loadsEdit;
	public List<LoadMessage> loadsDelete;
	public List<UnloadMessage> unloadsNew;
	public List<UnloadMessage> unloadsEdit;
	public List<UnloadMessage> unloadsDelete;
}
