/*
 * Converts between database rows and the app's model objects. Each cursorToX method reads the
 * cursor's current row by column name into a new object, and each xToContentValues method builds a
 * column-to-value map for an insert or update. Flags are stored as integers 1 or 0. Order and chat
 * message times are stored as epoch milliseconds, while load and unload start and stop times are
 * stored as text through dateToString and parseDate, which share getDateFormat. The readers never
 * move or close the cursor, so the caller must position it on a row first and close it afterwards.
 */
package pl.dordero.spedycja.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Holds no state besides the logger, and every method returns a newly built object, so one
 * instance can serve every conversion.
 */
class DataStoreConverters {
	/**
	 * Used only by parseDate, to report a stored time string it could not read back.
	 */
	private final Logger log = Logger.getLogger(getClass());

	/**
	 * Each column is found by name with getColumnIndex, which returns -1 for a name missing from
	 * the result set, so the query behind the cursor must select every column read here.
	 */
	Order cursorToOrder(Cursor cursor) {
		Order order = new Order();
		order._id = cursor.getLong(cursor.getColumnIndex("id"));
		// creation_time holds epoch milliseconds, the same number orderToContentValues writes with
		// getTime().
		order.creationTime = new Date(cursor.getLong(cursor.getColumnIndex("creation_time")));
		order.orderId = cursor.getString(cursor.getColumnIndex("order_id"));
		order.vehicleId = cursor.getString(cursor.getColumnIndex("vehicle_id"));
		order.trailerId = cursor.getString(cursor.getColumnIndex("trailer_id"));
		order.driverId = cursor.getString(cursor.getColumnIndex("driver_id"));
		order.name = cursor.getString(cursor.getColumnIndex("name"));
		order.driverName = cursor.getString(cursor.getColumnIndex("driver_name"));
		order.contract = cursor.getString(cursor.getColumnIndex("contract"));
		order.comment = cursor.getString(cursor.getColumnIndex("comment"));
		order.status = cursor.getInt(cursor.getColumnIndex("status"));
		order.previousStatus = cursor.getInt(cursor.getColumnIndex("previous_status"));
		order.terminateComment = cursor.getString(cursor.getColumnIndex("terminate_comment"));
		return order;
	}

	/**
	 * The resulting map has one key per Order field, except that id is included only when it is
	 * nonzero.
	 */
	ContentValues orderToContentValues(Order order) {
		ContentValues cv = new ContentValues();
		// An id of 0 marks an object with no row yet, so the id column is left out of the map;
		// every writer in this class follows the same rule.
		if (order._id != 0) {
			cv.put("id", order._id);
		}
		// creationTime must be non-null, because getTime() is called on it without a check.
		cv.put("creation_time", order.creationTime.getTime());
		cv.put("order_id", order.orderId);
		cv.put("vehicle_id", order.vehicleId);
		cv.put("trailer_id", order.trailerId);
		cv.put("driver_id", order.driverId);
		cv.put("name", order.name);
		cv.put("driver_name", order.driverName);
		cv.put("contract", order.contract);
		cv.put("comment", order.comment);
		cv.put("status", order.status);
		cv.put("previous_status", order.previousStatus);
		cv.put("terminate_comment", order.terminateComment);
		return cv;
	}

	/**
	 * Loads and unloads share one row layout, and the is_load column tells them apart: 1 here, 0
	 * in unloadToContentValues.
	 */
	ContentValues loadToContentValues(Load load) {
		ContentValues cv = abstractLoadToContentValues(load);
		cv.put("is_load", 1);
		return cv;
	}

	ContentValues unloadToContentValues(Unload unload) {
		ContentValues cv = abstractLoadToContentValues(unload);
		cv.put("is_load", 0);
		return cv;
	}

	/**
	 * Writes every column common to loads and unloads except is_load, so a caller going through
	 * this method directly must add that flag itself.
	 */
	ContentValues abstractLoadToContentValues(AbstractLoad load) {
		ContentValues cv = new ContentValues();
		if (load._id != 0) {
			cv.put("id", load._id);
		}
		cv.put("order_id", load.orderId);
		cv.put("location_no", load.locationNo);
		cv.put("name", load.name);
		cv.put("street", load.street);
		cv.put("no", load.no);
		cv.put("app_no", load.appNo);
		cv.put("city", load.city);
		cv.put("zip", load.zip);
		cv.put("country", load.country);
		cv.put("lat", load.lat);
		cv.put("lon", load.lon);
		// Times pass through dateToString, so a null start or stop time becomes a null column
		// value instead of an error.
		cv.put("start_time", dateToString(load.startTime));
		cv.put("stop_time", dateToString(load.stopTime));
		cv.put("comment", load.comment);
		return cv;
	}

	/**
	 * fillAbstractLoadWithCursor does not read is_load, so the caller decides whether a row
	 * becomes a Load or an Unload by choosing this method or cursorToUnload.
	 */
	Load cursorToLoad(Cursor cursor) {
		Load load = new Load();
		fillAbstractLoadWithCursor(load, cursor);
		return load;
	}

	Unload cursorToUnload(Cursor cursor) {
		Unload unload = new Unload();
		fillAbstractLoadWithCursor(unload, cursor);
		return unload;
	}

	/**
	 * Fills an existing Load or Unload in place, the reverse of abstractLoadToContentValues,
	 * column for column.
	 */
	void fillAbstractLoadWithCursor(AbstractLoad load, Cursor cursor) {
		load._id = cursor.getLong(cursor.getColumnIndex("id"));
		load.orderId = cursor.getLong(cursor.getColumnIndex("order_id"));
		load.locationNo = cursor.getString(cursor.getColumnIndex("location_no"));
		load.name = cursor.getString(cursor.getColumnIndex("name"));
		load.street = cursor.getString(cursor.getColumnIndex("street"));
		load.no = cursor.getString(cursor.getColumnIndex("no"));
		load.appNo = cursor.getString(cursor.getColumnIndex("app_no"));
		load.city = cursor.getString(cursor.getColumnIndex("city"));
		load.zip = cursor.getString(cursor.getColumnIndex("zip"));
		load.country = cursor.getString(cursor.getColumnIndex("country"));
		load.lat = cursor.getDouble(cursor.getColumnIndex("lat"));
		load.lon = cursor.getDouble(cursor.getColumnIndex("lon"));
		// parseDate returns null for text it cannot parse, so a stored NULL or malformed time
		// leaves the field null.
		load.startTime = parseDate(cursor.getString(cursor.getColumnIndex("start_time")));
		load.stopTime = parseDate(cursor.getString(cursor.getColumnIndex("stop_time")));
		load.comment = cursor.getString(cursor.getColumnIndex("comment"));
	}

	Cargo cursorToCargo(Cursor cursor) {
		Cargo cargo = new Cargo();
		cargo._id = cursor.getLong(cursor.getColumnIndex("id"));
		cargo.loadId = cursor.getLong(cursor.getColumnIndex("load_id"));
		// Here order_id is read as a string, whereas loads and order comments read it as a long.
		cargo.orderId = cursor.getString(cursor.getColumnIndex("order_id"));
		cargo.cargoName = cursor.getString(cursor.getColumnIndex("cargo_name"));
		cargo.quantity = cursor.getDouble(cursor.getColumnIndex("quantity"));
		cargo.unit = cursor.getString(cursor.getColumnIndex("unit"));
		cargo.totalWeight = cursor.getDouble(cursor.getColumnIndex("total_weight"));
		// Any nonzero value counts as true here, so a stored 2 is true; the readers below accept
		// only exactly 1.
		cargo.tempControl = cursor.getInt(cursor.getColumnIndex("temp_control")) != 0;
		cargo.minTemp = cursor.getDouble(cursor.getColumnIndex("min_temp"));
		cargo.maxTemp = cursor.getDouble(cursor.getColumnIndex("max_temp"));
		cargo.comment = cursor.getString(cursor.getColumnIndex("comment"));
		return cargo;
	}

	ContentValues cargoToContentValues(Cargo cargo) {
		ContentValues cv = new ContentValues();
		if (cargo._id != 0) {
			cv.put("id", cargo._id);
		}
		cv.put("load_id", cargo.loadId);
		cv.put("order_id", cargo.orderId);
		cv.put("cargo_name", cargo.cargoName);
		cv.put("quantity", cargo.quantity);
		cv.put("unit", cargo.unit);
		cv.put("total_weight", cargo.totalWeight);
		cv.put("temp_control", cargo.tempControl ? 1 : 0);
		cv.put("min_temp", cargo.minTemp);
		cv.put("max_temp", cargo.maxTemp);
		cv.put("comment", cargo.comment);
		return cv;
	}

	OrderComment cursorToOrderComment(Cursor cursor) {
		OrderComment c = new OrderComment();
		c._id = cursor.getLong(cursor.getColumnIndex("id"));
		c.orderId = cursor.getLong(cursor.getColumnIndex("order_id"));
		c.comment = cursor.getString(cursor.getColumnIndex("comment"));
		return c;
	}

	ContentValues orderCommentToContentValues(OrderComment c) {
		ContentValues cv = new ContentValues();
		if (c._id != 0) {
			cv.put("id", c._id);
		}
		cv.put("order_id", c.orderId);
		cv.put("comment", c.comment);
		return cv;
	}

	/**
	 * Writes msg_id and timestamp only, plus id when it is nonzero.
	 */
	ContentValues recievedMessageToContentValues(RecievedMessage m) {
		ContentValues cv = new ContentValues();
		if (m._id != 0) {
			cv.put("id", m._id);
		}
		cv.put("msg_id", m.msgId);
		cv.put("timestamp", m.timestamp);
		return cv;
	}

	QueuedMessage cursorToQueuedMessage(Cursor cursor) {
		QueuedMessage m = new QueuedMessage();
		m._id = cursor.getLong(cursor.getColumnIndex("id"));
		m.body = cursor.getString(cursor.getColumnIndex("body"));
		m.msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
		m.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
		return m;
	}

	ContentValues queuedMessageToContentValues(QueuedMessage m) {
		ContentValues cv = new ContentValues();
		if (m._id != 0) {
			cv.put("id", m._id);
		}
		cv.put("msg_id", m.msgId);
		cv.put("body", m.body);
		cv.put("timestamp", m.timestamp);
		return cv;
	}

	RoadStatus cursorToRoadStatus(Cursor cursor) {
		RoadStatus m = new RoadStatus();
		m._id = cursor.getLong(cursor.getColumnIndex("id"));
		m.statusId = cursor.getString(cursor.getColumnIndex("status_id"));
		// db_parent_id and parent_id are two separate columns, one read as a long and one as text.
		m.dbParentStatusId = cursor.getLong(cursor.getColumnIndex("db_parent_id"));
		m.parentStatusId = cursor.getString(cursor.getColumnIndex("parent_id"));
		m.statusName = cursor.getString(cursor.getColumnIndex("status_name"));
		
		// Only exactly 1 yields true. Any other stored number, including 2, yields false.
		int confirmationI = cursor.getInt(cursor.getColumnIndex("confirmation"));
		m.confirmation = confirmationI == 1;

		// The NULL check comes first, so a row with no is_for_order value reads as false. The
		// writers in this class always store 0 or 1 for this column.
		if (cursor.isNull(cursor.getColumnIndex("is_for_order"))) {
			m.isForOrders = false;
		} else {
			int isForOrdersI = cursor.getInt(cursor.getColumnIndex("is_for_order"));
			m.isForOrders = isForOrdersI == 1;
		}
		return m;
	}

	ContentValues roadStatusToContentValues(RoadStatus m) {
		ContentValues cv = new ContentValues();
		if (m._id != 0) {
			cv.put("id", m._id);
		}
		cv.put("status_id", m.statusId);
		// parent_id is omitted when null and db_parent_id when 0, so an update with this map
		// leaves those stored columns as they were rather than overwriting them.
		if (m.parentStatusId != null) {
			cv.put("parent_id", m.parentStatusId);
		}
		if (m.dbParentStatusId != 0) {
			cv.put("db_parent_id", m.dbParentStatusId);
		}
		cv.put("status_name", m.statusName);
		cv.put("confirmation", m.confirmation ? 1 : 0);
		cv.put("is_for_order", m.isForOrders ? 1 : 0);
		return cv;
	}

	Options cursorToOptions(Cursor cursor) {
		Options m = new Options();
		m._id = cursor.getLong(cursor.getColumnIndex("id"));
		m.roadStatusId = cursor.getLong(cursor.getColumnIndex("road_status_id"));
		m.optionId = cursor.getString(cursor.getColumnIndex("options_id"));
		m.name = cursor.getString(cursor.getColumnIndex("name"));
		
		int requiredI = cursor.getInt(cursor.getColumnIndex("option_required"));
		m.required = requiredI == 1;

		if (cursor.isNull(cursor.getColumnIndex("is_for_order"))) {
			m.isForOrders = false;
		} else {
			int isForOrdersI = cursor.getInt(cursor.getColumnIndex("is_for_order"));
			m.isForOrders = isForOrdersI == 1;
		}
		return m;
	}

	ContentValues optionsToContentValues(Options m) {
		ContentValues cv = new ContentValues();
		if (m._id != 0) {
			cv.put("id", m._id);
		}
		cv.put("road_status_id", m.roadStatusId);
		cv.put("options_id", m.optionId);
		cv.put("name", m.name);
		// The boolean is passed to put as it is, unlike the other flags in this class, which are
		// mapped to 1 or 0 first.
		cv.put("option_required", m.required);
		cv.put("is_for_order", m.isForOrders ? 1 : 0);
		return cv;
	}

	Option cursorToOption(Cursor cursor) {
		Option m = new Option();
		m._id = cursor.getLong(cursor.getColumnIndex("id"));
		m.optionsId = cursor.getLong(cursor.getColumnIndex("options_id"));
		m.optionId = cursor.getString(cursor.getColumnIndex("option_id"));
		m.name = cursor.getString(cursor.getColumnIndex("name"));

		// As with the other flags, only a stored 1 is true.
		int defaultI = cursor.getInt(cursor.getColumnIndex("is_default"));
		m.isDefault = defaultI == 1;
		
		int commentRequiredI = cursor.getInt(cursor.getColumnIndex("comment_required"));
		m.commentRequired = commentRequiredI == 1;

		if (cursor.isNull(cursor.getColumnIndex("is_for_order"))) {
			m.isForOrders = false;
		} else {
			int isForOrdersI = cursor.getInt(cursor.getColumnIndex("is_for_order"));
			m.isForOrders = isForOrdersI == 1;
		}
		return m;
	}

	ContentValues optionToContentValues(Option m) {
		ContentValues cv = new ContentValues();
		if (m._id != 0) {
			cv.put("id", m._id);
		}
		cv.put("options_id", m.optionsId);
		cv.put("option_id", m.optionId);
		cv.put("name", m.name);
		cv.put("is_default", m.isDefault ? 1 : 0);
		cv.put("comment_required", m.commentRequired ? 1 : 0);
		cv.put("is_for_order", m.isForOrders ? 1 : 0);
		return cv;
	}
	
	Checkbox cursorToCheckbox(Cursor cursor) {
		Checkbox m = new Checkbox();
		m._id = cursor.getLong(cursor.getColumnIndex("id"));
		m.roadStatusId = cursor.getLong(cursor.getColumnIndex("road_status_id"));
		m.checkboxId = cursor.getString(cursor.getColumnIndex("checkbox_id"));
		m.name = cursor.getString(cursor.getColumnIndex("name"));
		
		// default_value is treated like the other flags: only 1 reads as true.
		int defaultI = cursor.getInt(cursor.getColumnIndex("default_value"));
		m.defaultValue = defaultI == 1;

		if (cursor.isNull(cursor.getColumnIndex("is_for_order"))) {
			m.isForOrders = false;
		} else {
			int isForOrdersI = cursor.getInt(cursor.getColumnIndex("is_for_order"));
			m.isForOrders = isForOrdersI == 1;
		}
		return m;
	}

	ContentValues checkboxToContentValues(Checkbox m) {
		ContentValues cv = new ContentValues();
		if (m._id != 0) {
			cv.put("id", m._id);
		}
		cv.put("road_status_id", m.roadStatusId);
		cv.put("checkbox_id", m.checkboxId);
		cv.put("name", m.name);
		cv.put("default_value", m.defaultValue ? 1 : 0);
		cv.put("is_for_order", m.isForOrders ? 1 : 0);
		return cv;
	}
	
	Comment cursorToComment(Cursor cursor) {
		Comment m = new Comment();
		m._id = cursor.getLong(cursor.getColumnIndex("id"));
		m.roadStatusId = cursor.getLong(cursor.getColumnIndex("road_status_id"));
		m.commentId = cursor.getString(cursor.getColumnIndex("comment_id"));
		m.name = cursor.getString(cursor.getColumnIndex("name"));
		
		int requiredI = cursor.getInt(cursor.getColumnIndex("comment_required"));
		m.required = requiredI == 1;
		
		if (cursor.isNull(cursor.getColumnIndex("is_for_order"))) {
			m.isForOrders = false;
		} else {
			int isForOrdersI = cursor.getInt(cursor.getColumnIndex("is_for_order"));
			m.isForOrders = isForOrdersI == 1;
		}
		return m;
	}

	ContentValues commentToContentValues(Comment m) {
		ContentValues cv = new ContentValues();
		if (m._id != 0) {
			cv.put("id", m._id);
		}
		cv.put("road_status_id", m.roadStatusId);
		cv.put("comment_id", m.commentId);
		cv.put("name", m.name);
		cv.put("comment_required", m.required ? 1 : 0);
		cv.put("is_for_order", m.isForOrders ? 1 : 0);
		return cv;
	}

	Image cursorToImage(Cursor cursor) {
		Image m = new Image();
		m._id = cursor.getLong(cursor.getColumnIndex("id"));
		m.roadStatusId = cursor.getLong(cursor.getColumnIndex("road_status_id"));
		m.imageId = cursor.getString(cursor.getColumnIndex("image_id"));
		m.name = cursor.getString(cursor.getColumnIndex("name"));
		m.width = cursor.getInt(cursor.getColumnIndex("width"));
		m.height = cursor.getInt(cursor.getColumnIndex("height"));
		
		// The required flag, like the others, is true only when the stored value is exactly 1.
		int requiredI = cursor.getInt(cursor.getColumnIndex("required"));
		m.required = requiredI == 1;

		if (cursor.isNull(cursor.getColumnIndex("is_for_order"))) {
			m.isForOrders = false;
		} else {
			int isForOrdersI = cursor.getInt(cursor.getColumnIndex("is_for_order"));
			m.isForOrders = isForOrdersI == 1;
		}
		return m;
	}

	ContentValues imageToContentValues(Image m) {
		ContentValues cv = new ContentValues();
		if (m._id != 0) {
			cv.put("id", m._id);
		}
		cv.put("road_status_id", m.roadStatusId);
		cv.put("image_id", m.imageId);
		cv.put("name", m.name);
		cv.put("width", m.width);
		cv.put("height", m.height);
		cv.put("required", m.required ? 1 : 0);
		cv.put("is_for_order", m.isForOrders ? 1 : 0);
		return cv;
	}
	
	Signature cursorToSignature(Cursor cursor) {
		Signature m = new Signature();
		m._id = cursor.getLong(cursor.getColumnIndex("id"));
		m.roadStatusId = cursor.getLong(cursor.getColumnIndex("road_status_id"));
		m.signatureId = cursor.getString(cursor.getColumnIndex("signature_id"));
		m.name = cursor.getString(cursor.getColumnIndex("name"));
		m.width = cursor.getInt(cursor.getColumnIndex("width"));
		m.height = cursor.getInt(cursor.getColumnIndex("height"));
		
		int requiredI = cursor.getInt(cursor.getColumnIndex("required"));
		m.required = requiredI == 1;

		if (cursor.isNull(cursor.getColumnIndex("is_for_order"))) {
			m.isForOrders = false;
		} else {
			int isForOrdersI = cursor.getInt(cursor.getColumnIndex("is_for_order"));
			m.isForOrders = isForOrdersI == 1;
		}
		return m;
	}

	ContentValues signatureToContentValues(Signature m) {
		ContentValues cv = new ContentValues();
		if (m._id != 0) {
			cv.put("id", m._id);
		}
		cv.put("road_status_id", m.roadStatusId);
		cv.put("signature_id", m.signatureId);
		cv.put("name", m.name);
		cv.put("width", m.width);
		cv.put("height", m.height);
		cv.put("required", m.required ? 1 : 0);
		cv.put("is_for_order", m.isForOrders ? 1 : 0);
		return cv;
	}
	
	CurrentRoadStatus cursorToCurrentRoadStatus(Cursor cursor) {
		CurrentRoadStatus m = new CurrentRoadStatus();
		m._id = cursor.getLong(cursor.getColumnIndex("id"));
		// A NULL reference is turned into -1. For example, a row whose current_road_status_id is
		// NULL gives currentRoadStatusId = -1.
		if (cursor.isNull(cursor.getColumnIndex("current_road_status_id"))) {
			m.currentRoadStatusId = -1;
		} else {
			m.currentRoadStatusId = cursor.getLong(cursor.getColumnIndex("current_road_status_id"));
		}
		// The previous status follows the same NULL-to--1 mapping.
		if (cursor.isNull(cursor.getColumnIndex("previous_road_status_id"))) {
			m.previousRoadStatusId = -1;
		} else {
			m.previousRoadStatusId = cursor.getLong(cursor.getColumnIndex("previous_road_status_id"));
		}
		
		int isWaitingForApprovalI = cursor.getInt(cursor.getColumnIndex("is_waiting_for_approval"));
		m.isWaitingForApproval = isWaitingForApprovalI == 1;
		
		m.lastOperatorComment = cursor.getString(cursor.getColumnIndex("last_operator_comment"));
		m.userReadablePath = cursor.getString(cursor.getColumnIndex("user_readable_path"));
		
		// A NULL status_list_id stays null rather than becoming a placeholder string.
		if (cursor.isNull(cursor.getColumnIndex("status_list_id"))) {
			m.statusListId = null;
		} else {
			m.statusListId = cursor.getString(cursor.getColumnIndex("status_list_id"));
		}

		// order_id uses the same NULL-to--1 mapping as the two status ids above.
		if (cursor.isNull(cursor.getColumnIndex("order_id"))) {
			m.orderId = -1;
		} else {
			m.orderId = cursor.getLong(cursor.getColumnIndex("order_id"));
		}
		return m;
	}

	ContentValues currentRoadStatusToContentValues(CurrentRoadStatus m) {
		ContentValues cv = new ContentValues();
		if (m._id != 0) {
			cv.put("id", m._id);
		}
		// Any value of 0 or less is written as NULL. So -1 round-trips: it is stored as NULL and
		// read back as -1 by cursorToCurrentRoadStatus, while a 0 is also stored as NULL but comes
		// back as -1.
		if (m.currentRoadStatusId > 0) {
			cv.put("current_road_status_id", m.currentRoadStatusId);
		} else {
			cv.putNull("current_road_status_id");
		}
		if (m.previousRoadStatusId > 0) {
			cv.put("previous_road_status_id", m.previousRoadStatusId);
		} else {
			cv.putNull("previous_road_status_id");
		}
		cv.put("is_waiting_for_approval", m.isWaitingForApproval ? 1 : 0);
		cv.put("last_operator_comment", m.lastOperatorComment);
		cv.put("user_readable_path", m.userReadablePath);
		cv.put("status_list_id", m.statusListId);
		// orderId is written as it is, without the NULL mapping used for the status ids, so -1 is
		// stored as -1.
		cv.put("order_id", m.orderId);
		return cv;
	}
	
	ChatMessage cursorToChatMessage(Cursor cursor) {
		ChatMessage cm = new ChatMessage();
		cm._id = cursor.getLong(cursor.getColumnIndex("id"));
		cm.messageFrom = cursor.getString(cursor.getColumnIndex("message_from"));
		cm.messageTo = cursor.getString(cursor.getColumnIndex("message_to"));
		cm.messageBody = cursor.getString(cursor.getColumnIndex("message_body"));
		// timestamp holds epoch milliseconds, the same number chatMessageToContentValues writes
		// with getTime().
		long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
		cm.timestamp = new Date(timestamp);
		return cm;
	}

	ContentValues chatMessageToContentValues(ChatMessage cm) {
		ContentValues cv = new ContentValues();
		if (cm._id != 0) {
			cv.put("id", cm._id);
		}
		cv.put("message_from", cm.messageFrom);
		cv.put("message_to", cm.messageTo);
		cv.put("message_body", cm.messageBody);
		// cm.timestamp must be non-null, because getTime() is called on it without a check.
		cv.put("timestamp", cm.timestamp.getTime());
		return cv;
	}
	
	QueuedFile cursorToQueuedFile(Cursor cursor) {
		QueuedFile file = new QueuedFile();
		file._id = cursor.getLong(cursor.getColumnIndex("id"));
		file.path = cursor.getString(cursor.getColumnIndex("path"));
		// is_sending is true only when the stored value is exactly 1, matching the 1 or 0 that
		// queuedFileToContentValues writes.
		file.isSending = cursor.getInt(cursor.getColumnIndex("is_sending")) == 1;
		file.filename = cursor.getString(cursor.getColumnIndex("filename"));
		return file;
	}

	ContentValues queuedFileToContentValues(QueuedFile file) {
		ContentValues cv = new ContentValues();
		if (file._id != 0) {
			cv.put("id", file._id);
		}
		cv.put("path", file.path);
		cv.put("is_sending", file.isSending ? 1 : 0);
		cv.put("filename", file.filename);
		return cv;
	}

	/**
	 * A new formatter is built on every call, so no SimpleDateFormat instance, which is not
	 * thread-safe, is shared between callers. The pattern keeps year, month, day, hours, minutes
	 * and zone but drops seconds. A time with 30 seconds is therefore stored without them and
	 * parsed back with 0 seconds.
	 */
	DateFormat getDateFormat() {
		return new SimpleDateFormat("yyyy.MM.dd HH:mm z", new Locale("pl_PL"));
	}

	/**
	 * Reverses dateToString using the same pattern. Any exception from parse, including the one a
	 * null string causes, is caught and logged, and null is returned instead.
	 */
	Date parseDate(String date) {
		DateFormat df = getDateFormat();
		Date result = null;
		try {
			result = df.parse(date);
		} catch (Exception e) {
			log.warn("DataStore: unable to parse date: " + date);
		}
		return result;
	}

	/**
	 * Maps null to null, so an unset time becomes a NULL column value that parseDate later turns
	 * back into null.
	 */
	String dateToString(Date date) {
		if (date == null) {
			return null;
		}
		DateFormat df = getDateFormat();
		return df.format(date);
	}

}
