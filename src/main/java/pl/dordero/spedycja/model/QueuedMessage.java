/*
 * Plain record of a queued message: id, timestamp and body.
 */
package pl.dordero.spedycja.model;

public class QueuedMessage {

	public long _id;
	public String msgId;
	public long timestamp;
	public String body;
	
}
