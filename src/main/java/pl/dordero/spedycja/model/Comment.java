package pl.dordero.spedycja.model;

import java.io.Serializable;

/**
 * Represent comment field in order's road status. This class holds information
 * about comment and is used to presentation. Entered comment values are
 * stored in separate RoadStatusComment
 * 
 * @see RoadStatus.RoadStatusComment
 * 
 */
public class Comment implements Serializable {

	private static final long serialVersionUID = 1L;

	public long _id;
	public long roadStatusId;
	public String commentId;
	public String name;
	/**
	 * Only the definition lives here. Entered text goes into RoadStatus.RoadStatusComment, which
	 * also carries a commentId.
	 */
	public boolean required;
	public boolean isForOrders;
}
