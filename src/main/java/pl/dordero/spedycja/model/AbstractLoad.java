/*
 * Public fields shared by Load and Unload: an order link, a stop address with nullable lat/lon,
 * start and stop times, and cargo list.
 */
package pl.dordero.spedycja.model;

import java.util.Date;
import java.util.List;

/**
 * Class with field common for loads and unloads
 * 
 */
public abstract class AbstractLoad {
	public long orderId;
	public long _id;

	public String no;
	public String appNo;
	public String locationNo;
	public List<Cargo> cargos;
	public Date startTime;
	public Date stopTime;
	public String name;
	public String city;
	public String street;
	public String zip;
	public String country;
	public Double lat;
	public Double lon;
	public String comment;
}
