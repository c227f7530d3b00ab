/*
 * Plain data holder for one cargo item: name, quantity with unit, total weight and an optional
 * temperature range.
 */
package pl.dordero.spedycja.protocol;

public class CargoMessage {
	public String orderId;
	public String cargoName;
	public double quantity;
	public String unit;
	public double totalWeight;
	public boolean tempControl;
	public double minTemp;
	public double maxTemp;
	public String comment;
}
