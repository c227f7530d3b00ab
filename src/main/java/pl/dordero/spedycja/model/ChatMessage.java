/*
 * Serializable record of a chat message: bare sender and recipient addresses, body text and
 * timestamp, with a store row id.
 */
package pl.dordero.spedycja.model;

import java.io.Serializable;
import java.util.Date;

/**
 * [_id]
 * [messageFrom]
 * [messageTo]
 * [messageBody]
 * [timestamp]
 * 
 *
 */
public class ChatMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	public long _id;
	public String messageFrom;
	public String messageTo;
	public String messageBody;
	public Date timestamp;
}
