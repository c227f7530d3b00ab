/*
 * Serializable definition of a signature field within a road status, with required and isForOrders
 * flags plus width and height.
 */
package pl.dordero.spedycja.model;

import java.io.Serializable;

/**
 * Represents signature field in order's road status
 * 
 *
 */
public class Signature implements Serializable {

	private static final long serialVersionUID = 1L;

	public long _id;
	public long roadStatusId;
	public String signatureId;
	public String name;
	public boolean required;
	public boolean isForOrders;
	public int width;
	public int height;
	
}
