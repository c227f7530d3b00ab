package pl.dordero.spedycja.model;

import java.io.Serializable;

/**
 * Represent checkbox field in order's road status
 * 
 *
 */
public class Checkbox implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public long _id;
	/**
	 * roadStatusId is a long key, kept separate from the String checkboxId.
	 */
	public long roadStatusId;
	public String checkboxId;
	public String name;
	public boolean defaultValue;
	public boolean isForOrders;
}
