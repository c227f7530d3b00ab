/*
 * Fixed order states, each pairing a numeric index with a string resource id for its label.
 */
package pl.dordero.spedycja.model;

import pl.dordero.spedycja.R;

/**
 * Enum representing order's status.
 * 
 *
 */
public enum OrderStatus {
	NEW(0,R.string.order_status_new),IN_PROGRESS(1,R.string.order_status_in_progress),FINISH_REQUESTED(2,R.string.order_status_finish_requested),FINISHED(3,R.string.order_status_finished);
	
	private int index;
	private int descriptionIndex;

	/**
	 * Maps 0 to NEW through 3 to FINISHED. Any other index, such as 4 or -1, returns null, so
	 * callers must handle that.
	 */
	public static OrderStatus initFromIndex(int index){
		switch(index){
		case 0:return NEW;
		case 1:return IN_PROGRESS;
		case 2:return FINISH_REQUESTED;
		case 3:return FINISHED;
		default: return null;
		}
	}
	private OrderStatus(int index,int descriptionIndex){
		this.index=index;
		this.descriptionIndex=descriptionIndex;
	}

	public int getIndex() {
		return index;
	}
	public int getDescriptionIndex() {
		return descriptionIndex;
	}
	
}
