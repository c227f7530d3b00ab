package pl.dordero.spedycja.model;

import java.io.Serializable;

public class CurrentRoadStatus implements Serializable{

	private static final long serialVersionUID = 1L;

	public long _id;
	/**
	 * Row keys are longs, while statusListId and the RoadStatus statusId are Strings.
	 */
	public long currentRoadStatusId; //jest klucz do RoadStatus po ID
	public String statusListId;
	public long previousRoadStatusId;
	public String userReadablePath;
	public long orderId;//klucz do Order po ID
	public boolean isWaitingForApproval;
	public String lastOperatorComment;
}
