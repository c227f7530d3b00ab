package pl.dordero.spedycja.communication;

import pl.dordero.spedycja.model.Order;
import pl.dordero.spedycja.model.RoadStatus;

/**
 * This class encapsulates all backend (non activity) magic concerning
 * orders.
 *
 */
public interface CommunicationManager {

	/**
	 * Road status and order status are both passed as RoadStatus values.
	 */
	public void setCurrentRoadStatus(RoadStatus roadStatus);
	/**
	 * This takes the same RoadStatus type as setCurrentRoadStatus.
	 */
	public void setCurrentOrderStatus(RoadStatus orderStatus);

    /**
     * Accept order.
     * @param order
     */
	public void acknowledge(Order order);

    /**
     * Deny (reject) order
     * @param order
     */
	public void deny(Order order, String comment);

    /**
     * User terminated order.
     * @param order
     */
	public void terminate(Order order, String comment);

}
