/*
 * Plain record of a message id with its timestamp.
 */
package pl.dordero.spedycja.model;

public class RecievedMessage {

	public long _id;
	public String msgId;
	public long timestamp;
	
}
