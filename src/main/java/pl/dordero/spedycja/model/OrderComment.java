/*
 * Serializable comment text linked to an order by its row id.
 */
package pl.dordero.spedycja.model;

import java.io.Serializable;

public class OrderComment implements Serializable {

	private static final long serialVersionUID = 1L;

	public long _id;
	public long orderId;
	public String comment;
}
