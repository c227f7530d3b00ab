/*
 * Plain record of a queued file: name, path and isSending flag.
 */
package pl.dordero.spedycja.model;

public class QueuedFile {

	public long _id;
	public String filename;
	public String path;
	public boolean isSending;
	
}
