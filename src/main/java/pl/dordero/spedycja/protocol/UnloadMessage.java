/*
 * Names the unload side of a stop; every field comes from AbstractLoadMessage.
 */
package pl.dordero.spedycja.protocol;

public class UnloadMessage extends AbstractLoadMessage {
}
