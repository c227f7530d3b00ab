/*
 * Only a type tag over the inherited order fields.
 */
package pl.dordero.spedycja.protocol;

public class OrderNewMessage extends AbstractOrderMessage {
	public static final String TYPE = "order_new";
}
