/*
 * Plain data holder for one stop of an order: address, coordinates, start and stop times, and the
 * cargo handled there.
 */
package pl.dordero.spedycja.protocol;

import java.util.Date;
import java.util.List;

public abstract class AbstractLoadMessage {
	public String no;
	public String name;
	public String country;
	public String city;
	public String street;
	public String zip;
	public String locationNo;
	public String appNo;
	public String comment;
	public double lat;
	public double lon;
	public Date startTime;
	public Date stopTime;
	
	public List<CargoMessage> cargos;
}
