/*
 * Serializable definition of a choice field within a road status, holding its Option list, a
 * required flag and an isForOrders flag.
 */
package pl.dordero.spedycja.model;

import java.io.Serializable;
import java.util.List;

/**
 * Represents options field in order's road status
 * 
 *
 */
public class Options implements Serializable {

	private static final long serialVersionUID = 1L;

	public long _id;
	public long roadStatusId;
	public String optionId;
	public String name;
	public boolean required;
	public boolean isForOrders;
	public List<Option> options;
}
