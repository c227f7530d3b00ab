/*
 * Describes a list of statuses, each optionally pointing to a parent, with the extra inputs each
 * status asks for (option groups, checkboxes, comments, images, signatures), and serialises it all
 * into one XML message. toXmlString appends in a fixed order: header, message id, timestamp, an
 * opening statuses element, the object id, one status element per entry, then the closing tags.
 */
package pl.dordero.spedycja.protocol;

import java.util.List;

public class RoadStatusListMessage extends DorderoMessage {
	public static final String TYPE = "road_status_list";

	public String statusListId;
	public String objectId;

	public boolean isForOrders;
	public static final String TYPE_ORDER_LIST = "order_status_list";

	public List<RoadStatus> roadStatusList;
	
	@Override
	public String toXmlString() {
		// The opening statuses element is closed only at the return, so every status element lands
		// inside it.
		String xml = xmlMessageHeaderForType(TYPE)
				+ xmlMsgIdTag()
				+ xmlTimestampTag()				
				+ "<statuses>";
		
		// objectId is concatenated as is, so a null value appears as the text null.
		xml += "<object_id>" + objectId + "</object_id>";
		
		// A null roadStatusList gives an empty statuses element; the per-status lists below are
		// iterated without checks, so each must be non-null, even if empty.
		if(roadStatusList != null) {
			for(RoadStatus roadStatus : roadStatusList) {
				xml += "<status>";
				
				xml += "<id>" + roadStatus.statusId + "</id>";
				xml += "<name>" + escapeContent(roadStatus.statusName) + "</name>";
				// A null or an empty parent id both leave out the parent_id element entirely.
				if(roadStatus.parentId != null && !roadStatus.parentId.equals("")) {
					xml += "<parent_id>" + roadStatus.parentId + "</parent_id>";
				}
				
				xml += "<additional>";
				// Confirmation is written as 1 or 0, while the flags further down appear as the
				// literal true only when set and are left out otherwise.
				xml += "<confirmation>" + (roadStatus.confirmation ? 1 : 0) + "</confirmation>";
				
				for(RoadStatus.Options options : roadStatus.optionsList) {
					xml += "<options>";
					
					xml += "<options_id>" + options.optionId + "</options_id>";
					xml += "<name>" + options.name + "</name>";
					
					// Option elements nest inside their group; one group with two options gives
					// options, option, option, then the closing options tag.
					for(RoadStatus.Options.Option option : options.options) {
						xml += "<option>";
						
						xml += "<option_id>" + option.optionId + "</option_id>";
						xml += "<name>" + option.name + "</name>";
						if(option.isDefault) {
							xml += "<default>true</default>";
						}
						// commentRequired is sent under the option_type_value tag.
						if(option.commentRequired) {
							xml += "<option_type_value>true</option_type_value>";
						}
						
						xml += "</option>";
					}
					
					xml += "</options>";
				}
				
				for(RoadStatus.Checkbox checkbox : roadStatus.checkboxList) {
					xml += "<checkbox>";
					
					xml += "<checkbox_id>" + checkbox.checkboxId + "</checkbox_id>";
					xml += "<name>" + checkbox.name + "</name>";
					xml += "<default_value>" + checkbox.defaultValue + "</default_value>";
					
					xml += "</checkbox>";
				}
				
				for(RoadStatus.Comment comment : roadStatus.commentList) {
					xml += "<comment>";
					
					xml += "<comment_id>" + comment.id + "</comment_id>";
					xml += "<name>" + comment.name + "</name>";
					if(comment.required) {
						xml += "<required>true</required>";
					}
					
					xml += "</comment>";
				}
				
				for(RoadStatus.Image image : roadStatus.imageList) {
					xml += "<image>";
					
					xml += "<image_id>" + image.imageId + "</image_id>";
					xml += "<name>" + image.name + "</name>";
					xml += "<width>" + image.width + "</width>";
					xml += "<height>" + image.height + "</height>";
					if(image.required) {
						xml += "<required>true</required>";
					}
					
					xml += "</image>";
				}
				
				// Signatures use the same layout as images: id, name, width, height and an
				// optional required flag.
				for(RoadStatus.Signature signature : roadStatus.signatureList) {
					xml += "<signature>";
					
					xml += "<signature_id>" + signature.signatureId + "</signature_id>";
					xml += "<name>" + signature.name + "</name>";
					xml += "<width>" + signature.width + "</width>";
					xml += "<height>" + signature.height + "</height>";
					if(signature.required) {
						xml += "<required>true</required>";
					}
					
					xml += "</signature>";
				}				
				
				xml += "</additional>";
				
				xml += "</status>";
			}
		}
		
		return xml
				+ "</statuses>"
				+ xmlMessageEnd();		
	}

	/**
	 * Inner, not static: creating one needs an enclosing RoadStatusListMessage instance, and each
	 * nested class likewise needs an enclosing instance of its outer class.
	 */
	public class RoadStatus {
		public String statusId;
		public String parentId;
		public String statusName;
		public boolean confirmation;
		public List<Options> optionsList;
		public List<Checkbox> checkboxList;
		public List<Comment> commentList;
		public List<Image> imageList;
		public List<Signature> signatureList;

		public boolean isForOrder = false;

		public class Options {
			public String optionId;
			public boolean required;
			public String name;

			public List<Option> options;

			public class Option {
				public String optionId;
				public String name;
				public boolean isDefault;
				public boolean commentRequired;
			}
		}

		public class Checkbox {
			public String checkboxId;
			public String name;
			public boolean defaultValue;
		}

		public class Comment {
			public String id;
			public String name;
			public boolean required;

		}

		public class Image {
			public String imageId;
			public String name;
			public int width;
			public int height;
			public boolean required;

		}

		public class Signature {
			public String signatureId;
			public String name;
			public int width;
			public int height;
			public boolean required;

		}
	}
}
