/*
 * Serialises one chosen status together with the values recorded for its extra inputs. toXmlString
 * picks the message type from isForOrder and writes the status fields. It adds an order id only
 * for orders, then appends comment, checkbox, options, image and signature values inside one
 * additional element.
 */
package pl.dordero.spedycja.protocol;

import java.util.List;

import pl.dordero.spedycja.model.RoadStatus;

public class RoadStatusMessage extends DorderoMessage {
	public static final String TYPE = "road_status";
	public static final String TYPE_FOR_ORDERS = "order_status";

	public String orderId;
	public boolean isForOrder = false;
	
	public String statusId;
	public String statusListId;
	public String statusName;
	public String statusPath;
	public String objectId;
	public boolean confirmation;
	
	public List<RoadStatus.RoadStatusComment> commentValues;
	public List<RoadStatus.RoadStatusOptions> optionsValues;
	public List<RoadStatus.RoadStatusCheckbox> checkboxValues;
	public List<RoadStatus.RoadStatusImages> imagesValues;
	public List<RoadStatus.RoadStatusSignatures> signaturesValues;

	@Override
	public String toXmlString() {
		String xml = "";
		
		// isForOrder false gives type road_status and true gives order_status; the same flag
		// decides below whether order_id is written.
		if(isForOrder == false) {
			xml += xmlMessageHeaderForType(TYPE);
		} else {
			xml += xmlMessageHeaderForType(TYPE_FOR_ORDERS);
		}
		
		xml += xmlMsgIdTag()
				+ xmlTimestampTag();
				
		// Ids are concatenated as is; only the name and the path go through escapeContent.
		xml += "<status_id>" + statusId + "</status_id>";
		xml += "<status_list_id>" + statusListId + "</status_list_id>";
		xml += "<status_name>" + escapeContent(statusName) + "</status_name>";
		xml += "<status_path>" + escapeContent(statusPath) + "</status_path>";
		xml += "<object_id>" + objectId + "</object_id>";
		xml += "<confirmation>" + (confirmation ? 1 : 0) + "</confirmation>";
		
		if(isForOrder) {
			xml += "<order_id>" + orderId + "</order_id>";
		}
		
		xml += "<additional>";
				
		// None of the five value lists is null-checked; each must be set, even if empty, or its
		// loop throws NullPointerException.
		for(RoadStatus.RoadStatusComment commentValue : commentValues) {
			xml += "<comment><comment_id>" + commentValue.commentId 
					+ "</comment_id><comment_value>" + escapeContent(commentValue.commentValue) 
					+ "</comment_value><comment_name>" + escapeContent(commentValue.commentName) + "</comment_name></comment>";
		}
		
		// Checkbox values are written as the text true or false, not as 1 or 0.
		for(RoadStatus.RoadStatusCheckbox checkboxValue : checkboxValues) {
			xml += "<checkbox><checkbox_id>" + checkboxValue.checkboxId 
					+ "</checkbox_id><checkbox_value>" + (checkboxValue.checkboxValue ? "true" : "false") 
					+ "</checkbox_value><checkbox_name>" + escapeContent(checkboxValue.checkboxName) + "</checkbox_name></checkbox>";
		}

		// Each options entry writes the selected option id together with the option's escaped
		// value, name and comment.
		for(RoadStatus.RoadStatusOptions optionsValue : optionsValues) {
			xml += "<options><options_id>" + optionsValue.optionsId 
					+ "</options_id><option_id>" + optionsValue.selectedOptionId
					+ "</option_id><comment>" + escapeContent(optionsValue.comment)
					+ "</comment><option_value>" + escapeContent(optionsValue.optionValue) + "</option_value><option_name>" + escapeContent(optionsValue.optionName) + "</option_name></options>";
		}
		
		for(RoadStatus.RoadStatusImages imagesValue : imagesValues) {
			// An image with a null or empty local path is left out entirely; for the others only
			// the upload filename is sent as the file.
			if(imagesValue.imagePath != null && imagesValue.imagePath.length() > 0)  {
				xml += "<image><image_id>" + imagesValue.imageId 
						+ "</image_id><name>" + escapeContent(imagesValue.imageName) 
						+ "</name><file>" + imagesValue.imageUploadFilename + "</file></image>";
			}
		}		
		
		for(RoadStatus.RoadStatusSignatures signaturesValue : signaturesValues) {
			// Signatures follow the same path rule as images.
			if(signaturesValue.signaturePath != null && signaturesValue.signaturePath.length() > 0) {
				xml += "<signature><signature_id>" + signaturesValue.signatureId 
						+ "</signature_id><name>" + escapeContent(signaturesValue.signatureName) 
						+ "</name><file>" + signaturesValue.signatureUploadFilename + "</file></signature>";
			}
		}					

		xml += "</additional>";
		
		xml += xmlMessageEnd();
	
		return xml;
	}
}
