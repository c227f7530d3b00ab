/*
 * Serializable definition of an image field belonging to a road status, with required and
 * isForOrders flags plus width and height.
 */
package pl.dordero.spedycja.model;

import java.io.Serializable;

/**
 * Represent image field in order's road status
 * 
 *
 */
public class Image implements Serializable {

	private static final long serialVersionUID = 1L;

	public long _id;
	public long roadStatusId;
	public String imageId;
	public String name;
	public boolean required;
	public boolean isForOrders;
	public int width;
	public int height;
	
}
