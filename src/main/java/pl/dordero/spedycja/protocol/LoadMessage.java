/*
 * Names the load side of a stop; every field comes from AbstractLoadMessage.
 */
package pl.dordero.spedycja.protocol;

public class LoadMessage extends AbstractLoadMessage {
}
