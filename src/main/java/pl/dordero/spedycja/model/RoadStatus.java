/*
 * Serializable status node within an order's status tree. It points to its parent both by database
 * row id and by the parentStatusId string. The lists of Checkbox, Comment, Image, Options and
 * Signature describe the fields the status asks for. The nested classes below hold the values
 * entered for those fields, each tied back to its definition by an id string and name.
 */
package pl.dordero.spedycja.model;

import java.io.Serializable;
import java.util.List;

/**
 * Class representing each possible status
 * 
 *
 */
public class RoadStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	public long _id;
	public long orderId;//klucz do Order po ID
	public String statusId;
	public String statusName;
	public long dbParentStatusId;//jest klucz do RoadStatus po ID
	public String parentStatusId;
	/**
	 * Flag copied as is from the stored definition; nothing in this class reads it.
	 */
	public boolean confirmation;
	public boolean isForOrders;

	public List<Checkbox> checkboxes;
	/**
	 * @see Comment
	 */
	public List<Comment> comments;
	public List<Image> images;
	public List<Options> options;
	public List<Signature> signatures;
	/**
	 * Value lists run parallel to the definition lists above, matched by the id strings in each
	 * nested value class.
	 */
	public List<RoadStatusSignatures> signaturesValues;

	public List<RoadStatusImages> imagesValues;

	public List<RoadStatusCheckbox> checkboxValues;

	public List<RoadStatusComment> commentValues;

	public List<RoadStatusOptions> optionsValues;

	/**
	 * Holds the chosen option's id and text, plus a comment for options that require one.
	 */
	public static class RoadStatusOptions implements Serializable{
		
		private static final long serialVersionUID = 1L;

		public String optionsId;
		public String optionName;
		public String selectedOptionId;
		public String optionValue;
		public String comment;
	}
	public static class RoadStatusComment implements Serializable{
		
		private static final long serialVersionUID = 1L;
	
		public String commentId;
		public String commentName;
		public String commentValue;
	}
	public static class RoadStatusCheckbox implements Serializable{
		private static final long serialVersionUID = 1L;
		public String checkboxId;
		public String checkboxName;
		public boolean checkboxValue;
	}
	/**
	 * An image value keeps both a local path and a separate filename used for upload.
	 */
	public static class RoadStatusImages implements Serializable{
		private static final long serialVersionUID = 1L;
		public String imageId;
		public String imageName;
		public String imagePath;
		public String imageUploadFilename;

	}
	public static class RoadStatusSignatures implements Serializable{
		private static final long serialVersionUID = 1L;
		public String signatureId;
		public String signatureName;
		public String signaturePath;
		public String signatureUploadFilename;

	}
}
