/*
 * Serializable cargo entry tied to a load by loadId, with quantity and unit, total weight, and a
 * tempControl flag with min/max temperatures.
 */
package pl.dordero.spedycja.model;

import java.io.Serializable;

public class Cargo implements Serializable {
	private static final long serialVersionUID = 1L;

	public long _id;
	public long loadId;
	public String orderId;
	public String cargoName;
	public double quantity;
	public String unit;
	public boolean tempControl;
	public double minTemp;
	public double maxTemp;
	public double totalWeight;
	public String comment;
}
