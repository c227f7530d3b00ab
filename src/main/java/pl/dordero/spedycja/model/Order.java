/*
 * Serializable transport order holding identifiers, driver, vehicle and trailer, load and unload
 * lists, comments and its CurrentRoadStatus. status and previousStatus are stored as plain ints,
 * which OrderStatus.initFromIndex can turn into enum values.
 */
package pl.dordero.spedycja.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Order implements Serializable {

	private static final long serialVersionUID = 1L;

	public long _id;
	public CurrentRoadStatus currentOrderStatus;
	public String orderId;
	public String name;
	public String contract;
	public List<Load> loads;
	public List<Unload> unloads;
	public String driverId;
	public String driverName;
	public String vehicleId;
	public String trailerId;
	public Date creationTime;
	public String comment;
	public List<OrderComment> comments;

	public int status;
	public int previousStatus;
	
	public String terminateComment;
}
