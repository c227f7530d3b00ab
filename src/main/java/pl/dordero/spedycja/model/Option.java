/*
 * One choice inside an Options field, linked by optionsId, flagging whether it is the default and
 * whether it requires a comment.
 */
package pl.dordero.spedycja.model;

import java.io.Serializable;

/**
 * Represents one option in Options
 * 
 * @see Options
 * 
 */
public class Option implements Serializable {

	private static final long serialVersionUID = 1L;

	public long _id;
	public long optionsId;
	public String optionId;
	public String name;
	public boolean isDefault;
	public boolean commentRequired;
	public boolean isForOrders;
}
