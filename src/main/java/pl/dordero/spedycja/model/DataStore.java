/*
 * Keeps the app's orders with their loads, unloads and cargos, order comments, queued and received
 * messages, road statuses with their options, checkboxes, comments, images and signatures, current
 * road statuses, chat messages and queued files in a local SQLite database, behind one shared
 * instance. Apart from fillOrderDetails, which chains other lookups, each data method takes a
 * handle from the open helper, runs one query or one transaction, closes the handle and returns
 * model objects built by the converters. Model objects carry their row id in _id, where 0 means
 * not yet stored: inserts require 0 and write the new id back, and object updates require a
 * nonzero id. Most write failures are logged and reported as a null or false result instead of an
 * exception.
 */
package pl.dordero.spedycja.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Nearly every public method is synchronized on the single instance, so calls from different
 * threads run one at a time and cannot interleave their opening and closing of the database;
 * fillOrderDetails is the exception and only composes locked calls.
 */
public class DataStore {

	/**
	 * Created on the first instanceForContext call and then shared by every caller; nothing in
	 * this class resets it, so later Context arguments have no effect.
	 */
	private static DataStore instance;

	/**
	 * Supplies a database handle to each method; every method that opens a handle closes it before
	 * returning, so no handle is held between calls.
	 */
	private DorderoDbOpenHelper dbHelper;
	/**
	 * Maps model objects to ContentValues for writes, and the cursor's current row to a model
	 * object for reads; the cursor must already sit on a row before any cursorTo call.
	 */
	private DataStoreConverters converters;
	/**
	 * Failure paths log a warning here and then return null or false instead of throwing.
	 */
	private final Logger log = Logger.getLogger(getClass());

	/**
	 * Row id column shared by all tables; the numeric _id of each model object mirrors it, with 0
	 * meaning the object has no stored row yet.
	 */
	static final String ID_FIELD = "id";

	/** QUEUED MESSAGES CONSTANTS **/

	static final String QUEUED_MESSAGES_TABLE_NAME = "queued_messages";
	/**
	 * Matched against a String key by deleteQueuedMessageByMsgId, which removes every row carrying
	 * that key.
	 */
	static final String QUEUED_MESSAGES_MSG_ID = "msg_id";
	static final String QUEUED_MESSAGES_BODY = "body";
	/**
	 * Compared with a strict less-than in findQueuedMessagesOlderThanTimestamp and rewritten on
	 * its own by updateQueuedMessageTimestamp.
	 */
	static final String QUEUED_MESSAGES_TIMESTAMP = "timestamp";

	/** RECIEVED MESSAGES CONSTANTS **/

	static final String RECIEVED_MESSAGES_TABLE_NAME = "recieved_messages";
	static final String RECIEVED_MESSAGES_MSG_ID = "msg_id";
	static final String RECIEVED_MESSAGES_TIMESTAMP = "timestamp";

	/** ORDER DATA CONSTANTS **/

	static final String ORDERS_TABLE_NAME = "orders";
	/**
	 * Text key looked up by getOrderByOrderId; it is separate from the numeric id column that
	 * loads and comments reference through their own order_id columns.
	 */
	static final String ORDERS_ORDER_ID = "order_id";
	static final String ORDERS_NAME = "name";
	/**
	 * Compared numerically, strictly greater than the given value, and used as the descending sort
	 * key by findOrdersAfterTimestampOrderByTimestamp.
	 */
	static final String ORDERS_CREATION_TIME = "creation_time";
	static final String ORDERS_STATUS = "status";
	static final String ORDERS_PREVIOUS_STATUS = "previous_status";
	static final String ORDERS_COMMENT = "comment";
	static final String ORDERS_VEHICLE_ID = "vehicle_id";
	static final String ORDERS_TRAILER_ID = "trailer_id";
	static final String ORDERS_CONTRACT = "contract";
	static final String ORDERS_DRIVER_ID = "driver_id";
	static final String ORDERS_DRIVER_NAME = "driver_name";
	static final String ORDERS_TERMINATE_COMMENT = "terminate_comment";

	/**
	 * Holds both loads and unloads in one table, so the reads and deletes aimed at one kind add an
	 * is_load filter; updateLoad and updateUnload match on id alone.
	 */
	static final String LOADS_TABLE_NAME = "loads";
	/**
	 * 1 marks a load row and 0 an unload row; these are the only two values the queries here test
	 * for.
	 */
	static final String LOADS_IS_LOAD = "is_load";
	/**
	 * Holds the numeric row id of the owning order, as copied from order._id in the
	 * with-dependencies methods, not the text order_id key.
	 */
	static final String LOADS_ORDER_ID = "order_id";
	/**
	 * Text value matched exactly, together with order id and is_load, by the find and delete
	 * methods keyed on location; when several rows share a location number the find methods return
	 * just one of them.
	 */
	static final String LOADS_LOCATION_NO = "location_no";
	static final String LOADS_APP_NO = "app_no";
	static final String LOADS_NO = "no";
	static final String LOADS_NAME = "name";
	static final String LOADS_LAT = "lat";
	static final String LOADS_LON = "lon";
	static final String LOADS_COUNTRY = "country";
	static final String LOADS_STREET = "street";
	static final String LOADS_CITY = "city";
	static final String LOADS_ZIP = "zip";
	static final String LOADS_START_TIME = "start_time";
	static final String LOADS_STOP_TIME = "stop_time";
	static final String LOADS_COMMENT = "comment";

	static final String CARGOS_TABLE_NAME = "cargos";
	/**
	 * Points at a loads-table row id, which may belong to a load or an unload, since both kinds
	 * keep their cargos here.
	 */
	static final String CARGOS_LOAD_ID = "load_id";
	static final String CARGOS_CARGO_NAME = "cargo_name";
	static final String CARGOS_QUANTITY = "quantity";
	static final String CARGOS_UNIT = "unit";
	static final String CARGOS_TOTAL_WEIGHT = "total_weight";
	static final String CARGOS_COMMENT = "comment";
	static final String CARGOS_TEMP_CONTROL = "temp_control";
	static final String CARGOS_MIN_TEMP = "min_temp";
	static final String CARGOS_MAX_TEMP = "max_temp";

	static final String ORDER_COMMENTS_TABLE_NAME = "order_comments";
	/**
	 * Stores the numeric order row id, which is what fillOrderDetails passes to
	 * findOrderCommentsByOrderId.
	 */
	static final String ORDER_COMMENTS_ORDER_ID = "order_id";
	static final String ORDER_COMMENTS_COMMENT = "comment";

	/** ROAD STATUSES CONSTANTS **/
	static final String ROAD_STATUSES_TABLE_NAME = "road_statuses";
	/**
	 * Text identifier used by getRoadStatusByStatusId and getOrderStatusByStatusId; the two
	 * lookups split rows by is_for_order, so the same text can resolve to a different row in each.
	 */
	static final String ROAD_STATUSES_STATUS_ID="status_id";
	static final String ROAD_STATUSES_STATUS_NAME="status_name";
	/**
	 * NULL marks a top-level status in the two root queries.
	 */
	static final String ROAD_STATUSES_PARENT_ID="parent_id";
	/**
	 * Numeric parent row id matched by findRoadStatusesForParentOrderById, separate from the
	 * parent_id column that the root queries test for NULL.
	 */
	static final String ROAD_STATUSES_DB_PARENT_ID="db_parent_id";
	/**
	 * 1 marks statuses belonging to orders and NULL or 0 marks general statuses; the reads split
	 * rows on exactly this test, while the order-side delete matches any value above 0.
	 */
	static final String ROAD_STATUSES_IS_FOR_ORDER="is_for_order";
	static final String ROAD_STATUSES_CONFIRMATION="confirmation";

	static final String ROAD_STATUSES_OPTIONS_TABLE_NAME="road_statuses_options";
	static final String ROAD_STATUSES_OPTIONS_ID="options_id";
	static final String ROAD_STATUSES_OPTIONS_NAME="name";
	/**
	 * Bound as a String by findOptionsListForRouteStatusOrderById, so callers pass the status key
	 * in text form.
	 */
	static final String ROAD_STATUSES_OPTIONS_ROAD_STATUS_ID="road_status_id";
	static final String ROAD_STATUSES_OPTIONS_IS_FOR_ORDER="is_for_order";
	static final String ROAD_STATUSES_OPTIONS_REQUIRED="option_required";
	
	static final String ROAD_STATUSES_OPTION_TABLE_NAME="road_statuses_option";
	static final String ROAD_STATUSES_OPTION_ID="option_id";
	/**
	 * Links an option row to its options row; findOptionListForOptionsOrderById matches it against
	 * a String argument.
	 */
	static final String ROAD_STATUSES_OPTION_OPTIONS_ID="options_id";
	static final String ROAD_STATUSES_OPTION_IS_FOR_ORDER="is_for_order";
	static final String ROAD_STATUSES_OPTION_NAME="name";
	static final String ROAD_STATUSES_OPTION_IS_DEFAULT="is_default";
	static final String ROAD_STATUSES_OPTION_COMMENT_REQUIRED = "comment_required";

	static final String ROAD_STATUSES_CHECKBOX_TABLE_NAME="road_statuses_checkbox";
	static final String ROAD_STATUSES_CHECKBOX_ID="checkbox_id";
	static final String ROAD_STATUSES_CHECKBOX_NAME="name";
	static final String ROAD_STATUSES_CHECKBOX_ROAD_STATUS_ID="road_status_id";
	static final String ROAD_STATUSES_CHECKBOX_DEFAULT_VALUE="default_value";
	static final String ROAD_STATUSES_CHECKBOX_IS_FOR_ORDER="is_for_order";

	static final String ROAD_STATUSES_COMMENT_TABLE_NAME="road_statuses_comment";
	static final String ROAD_STATUSES_COMMENT_ID="comment_id";
	static final String ROAD_STATUSES_COMMENT_NAME="name";
	static final String ROAD_STATUSES_COMMENT_ROAD_STATUS_ID="road_status_id";
	static final String ROAD_STATUSES_COMMENT_REQUIRED="comment_required";
	static final String ROAD_STATUSES_COMMENT_IS_FOR_ORDER="is_for_order";

	static final String ROAD_STATUSES_IMAGE_TABLE_NAME="road_statuses_image";
	static final String ROAD_STATUSES_IMAGE_IMAGE_ID="image_id";
	static final String ROAD_STATUSES_IMAGE_NAME="name";
	static final String ROAD_STATUSES_IMAGE_HEIGHT="height";
	static final String ROAD_STATUSES_IMAGE_WIDTH="width";
	static final String ROAD_STATUSES_IMAGE_ROAD_STATUS_ID="road_status_id";
	static final String ROAD_STATUSES_IMAGE_REQUIRED="required";
	static final String ROAD_STATUSES_IMAGE_IS_FOR_ORDER="is_for_order";

	static final String ROAD_STATUSES_SIGNATURE_TABLE_NAME="road_statuses_signature";
	static final String ROAD_STATUSES_SIGNATURE_SIGNATURE_ID="signature_id";
	static final String ROAD_STATUSES_SIGNATURE_NAME="name";
	static final String ROAD_STATUSES_SIGNATURE_HEIGHT="height";
	static final String ROAD_STATUSES_SIGNATURE_WIDTH="width";
	static final String ROAD_STATUSES_SIGNATURE_ROAD_STATUS_ID="road_status_id";
	static final String ROAD_STATUSES_SIGNATURE_REQUIRED="required";
	static final String ROAD_STATUSES_SIGNATURE_IS_FOR_ORDER="is_for_order";
	/** CURRENT ROAD STATUS CONSTANTS **/

	static final String CURRENT_ROAD_STATUS_TABLE_NAME="current_road_status";
	/**
	 * NULL or -1 marks the general current status read by getCurrentRoadStatus; other values tie a
	 * row to an order and are read by getCurrentRoadStatusForOrderId.
	 */
	static final String CURRENT_ROAD_STATUS_ORDER_ID="order_id";
	static final String CURRENT_ROAD_STATUS_CURRENT_ROAD_STATUS_ID="current_road_status_id";
	static final String CURRENT_ROAD_STATUS_USER_READABLE_PATH="user_readable_path";
	static final String CURRENT_ROAD_STATUS_IS_WAITING_FOR_APPROVAL="is_waiting_for_approval";
	static final String CURRENT_ROAD_STATUS_LAST_OPERATOR_COMMENT="last_operator_comment";
	static final String CURRENT_ROAD_STATUS_STATUS_LIST_ID="status_list_id";
	static final String CURRENT_ROAD_STATUS_PREVIOUS_ROAD_STATUS_ID="previous_road_status_id";

	/** CHAT MESSAGES CONSTANTS **/

	static final String CHAT_MESSAGES_TABLE_NAME="chat_messages";
	/**
	 * Searched together with message_to when listing one participant's conversation and when
	 * collecting the distinct participants.
	 */
	static final String CHAT_MESSAGES_MESSAGE_FROM="message_from";
	static final String CHAT_MESSAGES_MESSAGE_TO="message_to";
	static final String CHAT_MESSAGES_MESSAGE_BODY="message_body";
	/**
	 * Sort key for both chat listings, which read newest first in SQL and then reverse the list.
	 */
	static final String CHAT_MESSAGES_TIMESTAMP="timestamp";

	/** QUEUED FILES CONSTANTS **/

	static final String QUEUED_FILE_TABLE_NAME="queued_file";
	static final String QUEUED_FILE_FILENAME="filename";
	static final String QUEUED_FILE_PATH="path";
	/**
	 * findQueuedFilesToSend returns rows whose value differs from 1; under SQL comparison rules a
	 * NULL value does not pass that test either, so such rows are not returned.
	 */
	static final String QUEUED_FILE_IS_SENDING="is_sending";

	/**
	 * Private so that instanceForContext is the only way to get an instance; the helper is built
	 * from the first caller's context.
	 */
	private DataStore(Context context) {
		dbHelper = new DorderoDbOpenHelper(context);
		converters = new DataStoreConverters();
	}

	/**
	 * Synchronized on the class, so two threads racing on the first call still create just one
	 * instance; any later context is ignored and the existing instance is returned.
	 */
	public static synchronized DataStore instanceForContext(Context context) {
		if (instance == null) {
			instance = new DataStore(context);
		}

		return instance;
	}

	/**
	 * A null where clause makes SQLite delete every queued message row; the removed count is only
	 * logged, not returned.
	 */
	public synchronized void deleteQueuedMessages() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = db.delete(DataStore.QUEUED_MESSAGES_TABLE_NAME, null,
				null);
		log.debug("DataStore: deleted " + count + " row(s) for queued messag");
		db.close();
	}

	/**
	 * Looks up by numeric row id, the value stored in order._id; returns null when no row matches.
	 */
	public synchronized Order getOrder(long orderId) {
		Order order = getOrderWithQuery("SELECT * FROM " + ORDERS_TABLE_NAME
				+ " WHERE " + ID_FIELD + " = ?" + " LIMIT 1", new String[] { ""
				+ orderId });

		return order;
	}

	/**
	 * Looks up by the text order_id column instead of the row id; returns null when no row
	 * matches.
	 */
	public synchronized Order getOrderByOrderId(String orderId) {
		Order order = getOrderWithQuery("SELECT * FROM " + ORDERS_TABLE_NAME
				+ " WHERE " + ORDERS_ORDER_ID + " = ?" + " LIMIT 1",
				new String[] { orderId });

		return order;
	}

	/**
	 * Not synchronized itself; it is reached only from getOrder and getOrderByOrderId, which
	 * already hold the lock. Both of their queries end in LIMIT 1, so the count is 0 or 1 and the
	 * warning branch fires only on a miss, leaving order null.
	 */
	private Order getOrderWithQuery(String query, String[] queryArgs) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Order order = null;
		Cursor cursor = db.rawQuery(query, queryArgs);
		// On an empty result moveToFirst returns false and leaves the cursor off any row, which is
		// why conversion waits for the count check below.
		cursor.moveToFirst();

		if (cursor.getCount() == 1) {
			order = converters.cursorToOrder(cursor);
		} else {
			log.warn("DataStore: found " + cursor.getCount()
					+ " Order rows while expecting 1");
		}

		cursor.close();
		db.close();

		return order;
	}

	/**
	 * Reads the whole orders table with no ORDER BY, so list order is whatever SQLite yields; an
	 * empty table gives an empty list, not null.
	 */
	public synchronized List<Order> findAllOrders() {
		List<Order> orders = new LinkedList<Order>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db
				.rawQuery("SELECT * FROM " + ORDERS_TABLE_NAME, null);
		cursor.moveToFirst();

		// Runs getCount times, converting the current row and then advancing; with zero rows the
		// body never runs. The other list methods here use the same loop.
		for (int i = 0; i < cursor.getCount(); i++) {
			Order order = converters.cursorToOrder(cursor);
			orders.add(order);

			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return orders;
	}

	/**
	 * Strict comparison: with timestamp 1000 an order created at 1000 is left out and one created
	 * at 1001 is included. The DESC sort puts the newest order first.
	 */
	public synchronized List<Order> findOrdersAfterTimestampOrderByTimestamp(
			long timestamp) {
		List<Order> orders = new LinkedList<Order>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + ORDERS_TABLE_NAME
				+ " WHERE " + ORDERS_CREATION_TIME + " > ?" + " ORDER BY "
				+ ORDERS_CREATION_TIME + " DESC " , new String[] { "" + timestamp});
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			Order order = converters.cursorToOrder(cursor);
			orders.add(order);

			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return orders;
	}

	/**
	 * Writes only the order row; loads, unloads and comments on the object are not stored here. On
	 * success the passed object gains its new row id and is returned; null means it already had an
	 * id or the insert failed.
	 */
	public synchronized Order insertOrder(Order order) {
		if (order._id != 0) {
			log
					.warn("DataStore: unable to insert currently managed order, should be updated instead");
			order = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.orderToContentValues(order);
			long orderId = db.insert(ORDERS_TABLE_NAME, null, values);

			// SQLiteDatabase.insert reports failure by returning -1 instead of throwing, which is
			// the signal tested here.
			if (orderId == -1) {
				log.warn("DataStore: error during inserting order");
				db.close();
				order = null;
			} else {
				log.debug("DataStore: inserted order with id " + orderId);
				order._id = orderId;
				db.close();
			}
		}
		return order;
	}

	/**
	 * Inserts the order, then each load with its cargos, then each unload with its cargos, inside
	 * one transaction, so a failure anywhere leaves no new rows. Ids already written onto the
	 * objects before a failure are not reset, so after a null result the caller's objects may
	 * carry ids of rolled-back rows.
	 */
	public synchronized Order insertOrderWithDependencies(Order order) {
		if (order._id != 0) {
			log
					.warn("DataStore: unable to insert currently managed order, should be updated instead");
			order = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				ContentValues orderValues = converters
						.orderToContentValues(order);
				// insertOrThrow raises on failure, which sends control to the catch block and its
				// rollback; a plain insert would return -1 and the transaction would go on to
				// commit the rest.
				long orderId = db.insertOrThrow(ORDERS_TABLE_NAME, null,
						orderValues);
				// Assigned before the loops because each load and unload copies this id into its
				// orderId, which is how findLoadsByOrderId finds them later.
				order._id = orderId;

				// insert loads
				if (order.loads != null) {
					for (Load load : order.loads) {
						load.orderId = order._id;

						ContentValues loadValues = converters
								.loadToContentValues(load);

						long loadId = db.insertOrThrow(LOADS_TABLE_NAME, null,
								loadValues);
						load._id = loadId;

						// insert cargos
						if (load.cargos != null) {
							for (Cargo cargo : load.cargos) {
								// Each cargo takes the row id of the load just inserted, which is
								// why cargos are inserted only after their load.
								cargo.loadId = load._id;

								ContentValues cargoValues = converters
										.cargoToContentValues(cargo);
								long cargoId = db.insertOrThrow(
										CARGOS_TABLE_NAME, null, cargoValues);
								cargo._id = cargoId;
							}
						}
					}
				}

				// insert unloads
				if (order.unloads != null) {
					for (Unload unload : order.unloads) {
						unload.orderId = order._id;

						ContentValues loadValues = converters
								.unloadToContentValues(unload);

						long unloadId = db.insertOrThrow(LOADS_TABLE_NAME,
								null, loadValues);
						unload._id = unloadId;

						// insert cargos
						if (unload.cargos != null) {
							for (Cargo cargo : unload.cargos) {
								cargo.loadId = unload._id;

								ContentValues cargoValues = converters
										.cargoToContentValues(cargo);
								long cargoId = db.insertOrThrow(
										CARGOS_TABLE_NAME, null, cargoValues);
								cargo._id = cargoId;
							}
						}
					}
				}

				// Marks the transaction for commit; it stays the last statement of the try so no
				// later step can fail after it.
				db.setTransactionSuccessful();
			} catch (Exception e) {
				log.warn("DataStore: unable to save order, reason: ", e);
				// Ending without setTransactionSuccessful rolls back every insert made in the try
				// block; the early return skips the second endTransaction further down.
				db.endTransaction();
				db.close();
				order = null;
				return order;
			}
			db.endTransaction();
			db.close();
		}
		return order;
	}

	/**
	 * Updates only the order row matched by id; loads, unloads and cargos stay as stored. A count
	 * of 0 means no row has that id, and null is returned.
	 */
	public synchronized Order updateOrder(Order order) {
		if (order._id == 0) {
			log
					.warn("DataStore: unable to update currently unmanaged order, should be inserted instead");
			order = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.orderToContentValues(order);
			int count = db.update(ORDERS_TABLE_NAME, values, ID_FIELD + " = ? ",
					new String[] { order._id + "" });

			if (count == 0) {
				log.warn("DataStore: error during updating order with id "
						+ order._id);
				db.close();
				order = null;
			} else {
				log.debug("DataStore: updated order with id " + order._id);
				db.close();
			}
		}

		return order;
	}

	/**
	 * Rewrites the order row and, for each list, deletes and re-inserts that order's loads or
	 * unloads with their cargos, all in one transaction. A null loads or unloads list leaves the
	 * stored rows of that kind untouched, while an empty list deletes them all.
	 */
	public synchronized Order updateOrderWithDependencies(Order order) {
		if (order._id == 0) {
			log
					.warn("DataStore: unable to update currently unmanaged order, should be inserted instead");
			order = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				ContentValues orderValues = converters
						.orderToContentValues(order);

				// replaceOrThrow runs INSERT OR REPLACE, so a row clashing on a unique key is
				// removed before the new one goes in; the row id it returns becomes order._id and
				// is the value spliced into the DELETE statements below.
				long orderId = db.replaceOrThrow(ORDERS_TABLE_NAME, null,
						orderValues);
				order._id = orderId;

				// replace loads
				if (order.loads != null) {
					// Cargos are deleted first because they are found through the subquery over
					// this order's load rows; deleting the loads first would empty the subquery
					// and leave those cargos behind. orderId is a long, so it is concatenated into
					// the SQL directly.
					db.execSQL("DELETE FROM " + CARGOS_TABLE_NAME + " WHERE "
							+ CARGOS_LOAD_ID + " IN (SELECT " + ID_FIELD
							+ " FROM " + LOADS_TABLE_NAME + " WHERE "
							+ LOADS_ORDER_ID + " = " + orderId + " AND "
							+ LOADS_IS_LOAD + " = 1);");
					// Removes only rows with is_load 1, leaving this order's unloads for the block
					// below.
					db.execSQL("DELETE FROM " + LOADS_TABLE_NAME + " WHERE "
							+ LOADS_ORDER_ID + " = " + orderId + " AND "
							+ LOADS_IS_LOAD + " = 1;");
					for (Load load : order.loads) {
						// Loads are reinserted as new rows, so each load and cargo receives a
						// fresh row id, which is written back onto the object.
						load.orderId = order._id;

						ContentValues loadValues = converters
								.loadToContentValues(load);

						long loadId = db.insertOrThrow(LOADS_TABLE_NAME, null,
								loadValues);
						load._id = loadId;

						// insert cargos
						if (load.cargos != null) {
							for (Cargo cargo : load.cargos) {
								cargo.loadId = load._id;

								ContentValues cargoValues = converters
										.cargoToContentValues(cargo);
								long cargoId = db.insertOrThrow(
										CARGOS_TABLE_NAME, null, cargoValues);
								cargo._id = cargoId;
							}
						}
					}
				}

				// replace unloads
				if (order.unloads != null) {
					// Same delete-then-insert sequence as for loads, restricted to is_load 0; the
					// unload cargos are removed first for the same subquery reason.
					db.execSQL("DELETE FROM " + CARGOS_TABLE_NAME + " WHERE "
							+ CARGOS_LOAD_ID + " IN (SELECT " + ID_FIELD
							+ " FROM " + LOADS_TABLE_NAME + " WHERE "
							+ LOADS_ORDER_ID + " = " + orderId + " AND "
							+ LOADS_IS_LOAD + " = 0);");
					db.execSQL("DELETE FROM " + LOADS_TABLE_NAME + " WHERE "
							+ LOADS_ORDER_ID + " = " + orderId + " AND "
							+ LOADS_IS_LOAD + " = 0;");
					for (Unload unload : order.unloads) {
						unload.orderId = order._id;

						ContentValues loadValues = converters
								.unloadToContentValues(unload);

						long unloadId = db.insertOrThrow(LOADS_TABLE_NAME,
								null, loadValues);
						unload._id = unloadId;

						// insert cargos
						if (unload.cargos != null) {
							for (Cargo cargo : unload.cargos) {
								cargo.loadId = unload._id;

								ContentValues cargoValues = converters
										.cargoToContentValues(cargo);
								long cargoId = db.insertOrThrow(
										CARGOS_TABLE_NAME, null, cargoValues);
								cargo._id = cargoId;
							}
						}
					}
				}

				// Commits the order row and both rebuilt lists together.
				db.setTransactionSuccessful();
			} catch (Exception e) {
				// Any exception from the replace, the deletes or the inserts lands here and rolls
				// all of them back.
				log.warn("DataStore: unable to save order, reason: ", e);
				db.endTransaction();
				db.close();
				order = null;
				return order;
			}
			db.endTransaction();
			db.close();
		}
		return order;
	}

	/**
	 * Deletes only from the orders table; this method does not touch loads, cargos or comments
	 * that refer to the order. Returns true when at least one row was removed.
	 */
	public synchronized boolean deleteOrder(long orderId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = db.delete(ORDERS_TABLE_NAME, ID_FIELD + " = ? ",
				new String[] { orderId + "" });
		log.debug("DataStore: deleted " + count + " row(s) for order id "
				+ orderId);
		db.close();

		return (count > 0);
	}

	/**
	 * The is_load = 1 filter means that passing an unload's row id returns null with a warning.
	 */
	public synchronized Load getLoad(long loadId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Load load = null;
		Cursor cursor = db.rawQuery("SELECT * FROM " + LOADS_TABLE_NAME
				+ " WHERE " + ID_FIELD + " = ? AND " + LOADS_IS_LOAD
				+ " = 1 LIMIT 1", new String[] { "" + loadId });
		cursor.moveToFirst();

		if (cursor.getCount() == 1) {
			load = converters.cursorToLoad(cursor);
		} else {
			log.warn("DataStore: found " + cursor.getCount()
					+ " Loads rows while expecting 1");
		}

		cursor.close();
		db.close();

		return load;
	}

	/**
	 * Mirror of getLoad restricted to is_load = 0, so a load's row id returns null.
	 */
	public synchronized Unload getUnload(long unloadId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Unload unload = null;
		Cursor cursor = db.rawQuery("SELECT * FROM " + LOADS_TABLE_NAME
				+ " WHERE " + ID_FIELD + " = ? AND " + LOADS_IS_LOAD
				+ " = 0 LIMIT 1", new String[] { "" + unloadId });
		cursor.moveToFirst();

		if (cursor.getCount() == 1) {
			unload = converters.cursorToUnload(cursor);
		} else {
			log.warn("DataStore: found " + cursor.getCount()
					+ " Unload rows while expecting 1");
		}

		cursor.close();
		db.close();

		return unload;
	}

	/**
	 * Matches the owning order's row id, the location number as text and is_load 1; LIMIT 1 means
	 * duplicates resolve to whichever row SQLite yields first.
	 */
	public synchronized Load findLoadByOrderIdAndLocationNo(long orderId,
			String locationNo) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Load load = null;
		Cursor cursor = db.rawQuery("SELECT * FROM " + LOADS_TABLE_NAME
				+ " WHERE " + LOADS_ORDER_ID + " = ? AND " + LOADS_LOCATION_NO
				+ " = ? AND " + LOADS_IS_LOAD + " = 1" + " LIMIT 1",
				new String[] { "" + orderId, locationNo });
		cursor.moveToFirst();

		if (cursor.getCount() == 1) {
			load = converters.cursorToLoad(cursor);
		} else {
			log.warn("DataStore: found " + cursor.getCount()
					+ " Loads rows while expecting 1");
		}

		cursor.close();
		db.close();

		return load;
	}

	/**
	 * Same lookup as findLoadByOrderIdAndLocationNo, but for unload rows.
	 */
	public synchronized Unload findUnloadByOrderIdAndLocationNo(long orderId,
			String locationNo) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Unload unload = null;
		Cursor cursor = db.rawQuery("SELECT * FROM " + LOADS_TABLE_NAME
				+ " WHERE " + LOADS_ORDER_ID + " = ? AND " + LOADS_LOCATION_NO
				+ " = ? AND " + LOADS_IS_LOAD + " = 0" + " LIMIT 1",
				new String[] { "" + orderId, locationNo });
		cursor.moveToFirst();

		if (cursor.getCount() == 1) {
			unload = converters.cursorToUnload(cursor);
		} else {
			log.warn("DataStore: found " + cursor.getCount()
					+ " Unload rows while expecting 1");
		}

		cursor.close();
		db.close();

		return unload;
	}

	/**
	 * Stores only the load row; its cargos need insertLoadWithDependencies or separate insertCargo
	 * calls. The caller must already have set load.orderId, because nothing here assigns it.
	 */
	public synchronized Load insertLoad(Load load) {
		if (load._id != 0) {
			log
					.warn("DataStore: unable to insert currently managed load, should be updated instead");
			load = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.loadToContentValues(load);
			long loadId = db.insert(LOADS_TABLE_NAME, null, values);

			if (loadId == -1) {
				log.warn("DataStore: error during inserting load");
				db.close();
				load = null;
			} else {
				log.debug("DataStore: inserted load with id " + loadId);
				load._id = loadId;
				db.close();
			}
		}
		return load;
	}

	/**
	 * Unload counterpart of insertLoad, also writing into the loads table.
	 */
	public synchronized Unload insertUnload(Unload unload) {
		if (unload._id != 0) {
			log
					.warn("DataStore: unable to insert currently managed unload, should be updated instead");
			unload = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.unloadToContentValues(unload);
			long unloadId = db.insert(LOADS_TABLE_NAME, null, values);

			if (unloadId == -1) {
				log.warn("DataStore: error during inserting unload");
				db.close();
				unload = null;
			} else {
				log.debug("DataStore: inserted unload with id " + unloadId);
				unload._id = unloadId;
				db.close();
			}
		}
		return unload;
	}

	/**
	 * Inserts the load and then its cargos in one transaction, so a failing cargo rolls back the
	 * load row as well. Unlike insertOrderWithDependencies it does not assign orderId, so the load
	 * must already carry its order's row id.
	 */
	public synchronized Load insertLoadWithDependencies(Load load) {
		if (load._id != 0) {
			log
					.warn("DataStore: unable to insert currently managed load, should be updated instead");
			load = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				ContentValues loadValues = converters
						.loadToContentValues(load);

				// insertOrThrow makes a failed insert raise and reach the rollback in the catch
				// block.
				long loadId = db.insertOrThrow(LOADS_TABLE_NAME, null,
						loadValues);
				load._id = loadId;

				// insert cargos
				if (load.cargos != null) {
					for (Cargo cargo : load.cargos) {
						cargo.loadId = load._id;

						ContentValues cargoValues = converters
								.cargoToContentValues(cargo);
						long cargoId = db.insertOrThrow(CARGOS_TABLE_NAME,
								null, cargoValues);
						cargo._id = cargoId;
					}
				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				log.warn("DataStore: unable to save load, reason: ", e);
				db.endTransaction();
				db.close();
				load = null;
				return load;
			}
			db.endTransaction();
			db.close();
		}
		return load;
	}

	/**
	 * Same transaction as insertLoadWithDependencies, for an unload and its cargos; failure
	 * returns null with ids already set left on the objects.
	 */
	public synchronized Unload insertUnloadWithDependencies(Unload unload) {
		if (unload._id != 0) {
			log
					.warn("DataStore: unable to insert currently managed unload, should be updated instead");
			unload = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				ContentValues unloadValues = converters
						.unloadToContentValues(unload);

				long unloadId = db.insertOrThrow(LOADS_TABLE_NAME, null,
						unloadValues);
				unload._id = unloadId;

				// insert cargos
				if (unload.cargos != null) {
					for (Cargo cargo : unload.cargos) {
						cargo.loadId = unload._id;

						ContentValues cargoValues = converters
								.cargoToContentValues(cargo);
						long cargoId = db.insertOrThrow(CARGOS_TABLE_NAME,
								null, cargoValues);
						cargo._id = cargoId;
					}
				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				log.warn("DataStore: unable to save unload, reason: ", e);
				db.endTransaction();
				db.close();
				unload = null;
				return unload;
			}
			db.endTransaction();
			db.close();
		}
		return unload;
	}

	/**
	 * Matches on id alone, without the is_load filter, and rewrites every column the converter
	 * produces; the load's cargos stay as stored.
	 */
	public synchronized Load updateLoad(Load load) {
		if (load._id == 0) {
			log
					.warn("DataStore: unable to update currently unmanaged load, should be inserted instead");
			load = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.loadToContentValues(load);
			int count = db.update(LOADS_TABLE_NAME, values, ID_FIELD + " = ? ",
					new String[] { load._id + "" });

			if (count == 0) {
				log.warn("DataStore: error during updating load with id "
						+ load._id);
				db.close();
				load = null;
			} else {
				log.debug("DataStore: updated load with id " + load._id);
				db.close();
			}
		}

		return load;
	}

	/**
	 * Unload counterpart of updateLoad, also matched by id alone.
	 */
	public synchronized Unload updateUnload(Unload unload) {
		if (unload._id == 0) {
			log
					.warn("DataStore: unable to update currently unmanaged unload, should be inserted instead");
			unload = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.unloadToContentValues(unload);
			int count = db.update(LOADS_TABLE_NAME, values, ID_FIELD + " = ? ",
					new String[] { unload._id + "" });

			if (count == 0) {
				log.warn("DataStore: error during updating unload with id "
						+ unload._id);
				db.close();
				unload = null;
			} else {
				log.debug("DataStore: updated unload with id " + unload._id);
				db.close();
			}
		}

		return unload;
	}

	/**
	 * Only a row with is_load 1 is deleted, so an unload's id returns false. Cargos pointing at
	 * the load are not removed here.
	 */
	public synchronized boolean deleteLoad(long loadId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = db.delete(LOADS_TABLE_NAME, ID_FIELD + " = ? AND "
				+ LOADS_IS_LOAD + " = 1", new String[] { loadId + "" });
		log.debug("DataStore: deleted " + count + " row(s) for load id "
				+ loadId);
		db.close();

		return (count > 0);
	}

	/**
	 * Deletes every load row of that order with the given location number, so duplicates all go;
	 * returns true if any row was removed.
	 */
	public synchronized boolean deleteLoadByOrderIdAndLocationNo(long orderId,
			String locationNo) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = db.delete(LOADS_TABLE_NAME, LOADS_ORDER_ID + " = ? AND "
				+ LOADS_LOCATION_NO + " = ? AND " + LOADS_IS_LOAD + " = 1",
				new String[] { orderId + "", locationNo });
		log.debug("DataStore: deleted " + count
				+ " row(s) for load with order id " + orderId
				+ " and locationNo " + locationNo);
		db.close();

		return (count > 0);
	}

	/**
	 * Counterpart of deleteLoad restricted to is_load 0, so a load's id returns false.
	 */
	public synchronized boolean deleteUnload(long unloadId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = db.delete(LOADS_TABLE_NAME, ID_FIELD + " = ? AND "
				+ LOADS_IS_LOAD + " = 0", new String[] { unloadId + "" });
		log.debug("DataStore: deleted " + count + " row(s) for unload id "
				+ unloadId);
		db.close();

		return (count > 0);
	}

	/**
	 * Counterpart of deleteLoadByOrderIdAndLocationNo for unload rows.
	 */
	public synchronized boolean deleteUnloadByOrderIdAndLocationNo(
			long orderId, String locationNo) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = db.delete(LOADS_TABLE_NAME, LOADS_ORDER_ID + " = ? AND "
				+ LOADS_LOCATION_NO + " = ? AND " + LOADS_IS_LOAD + " = 0",
				new String[] { orderId + "", locationNo });
		log.debug("DataStore: deleted " + count
				+ " row(s) for unload with order id " + orderId
				+ " and locationNo " + locationNo);
		db.close();

		return (count > 0);
	}

	/**
	 * Replaces the load row and all of its cargos in one transaction. On failure null is returned, and ids
	 * already set on the objects are left in place.
	 */
	public synchronized Load updateLoadWithDependencies(Load load) {
		if (load._id == 0) {
			log
					.warn("DataStore: unable to update currently unmanaged load, should be inserted instead");
			load = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				ContentValues loadValues = converters
						.loadToContentValues(load);

				// replaceOrThrow runs INSERT OR REPLACE; the row id it returns is written back to
				// load._id and selects the cargos deleted next.
				long loadId = db.replaceOrThrow(LOADS_TABLE_NAME, null,
						loadValues);
				load._id = loadId;
				// delete and insert cargos
				db.execSQL("DELETE FROM " + DataStore.CARGOS_TABLE_NAME
						+ " WHERE " + DataStore.CARGOS_LOAD_ID + " = "
						+ loadId);
				// The cargo delete above runs whatever load.cargos holds, so a null list clears
				// all stored cargos of this load instead of keeping them.
				if (load.cargos != null) {
					for (Cargo cargo : load.cargos) {
						cargo.loadId = load._id;

						ContentValues cargoValues = converters
								.cargoToContentValues(cargo);
						long cargoId = db.insertOrThrow(CARGOS_TABLE_NAME,
								null, cargoValues);
						cargo._id = cargoId;
					}
				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				log.warn("DataStore: unable to update load, reason: ", e);
				db.endTransaction();
				db.close();
				load = null;
				return load;
			}
			db.endTransaction();
			db.close();
		}
		return load;
	}

	/**
	 * Same replace-then-rebuild sequence as updateLoadWithDependencies, for an unload; a null
	 * cargo list also clears the stored cargos, and failure returns null.
	 */
	public synchronized Unload updateUnloadWithDependencies(Unload unload) {
		if (unload._id == 0) {
			log
					.warn("DataStore: unable to update currently unmanaged unload, should be inserted instead");
			unload = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				ContentValues unloadValues = converters
						.unloadToContentValues(unload);

				long unloadId = db.replaceOrThrow(LOADS_TABLE_NAME, null,
						unloadValues);
				unload._id = unloadId;
				// delete and insert cargos
				db.execSQL("DELETE FROM " + DataStore.CARGOS_TABLE_NAME
						+ " WHERE " + DataStore.CARGOS_LOAD_ID + " = "
						+ unloadId);
				if (unload.cargos != null) {
					for (Cargo cargo : unload.cargos) {
						cargo.loadId = unload._id;

						ContentValues cargoValues = converters
								.cargoToContentValues(cargo);
						long cargoId = db.insertOrThrow(CARGOS_TABLE_NAME,
								null, cargoValues);
						cargo._id = cargoId;
					}
				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				log.warn("DataStore: unable to update unload, reason: ", e);
				db.endTransaction();
				db.close();
				unload = null;
				return unload;
			}
			db.endTransaction();
			db.close();
		}
		return unload;
	}

	/**
	 * Lookup by row id with LIMIT 1, returning null and logging on a miss.
	 */
	public synchronized Cargo getCargo(long cargoId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cargo cargo = null;

		Cursor cursor = db.rawQuery("SELECT * FROM " + CARGOS_TABLE_NAME
				+ " WHERE " + ID_FIELD + " = ?" + " LIMIT 1",
				new String[] { "" + cargoId });
		cursor.moveToFirst();

		if (cursor.getCount() == 1) {
			cargo = converters.cursorToCargo(cursor);
		} else {
			log.warn("DataStore: found " + cursor.getCount()
					+ " Cargo rows while expecting 1");
		}

		cursor.close();
		db.close();

		return cargo;
	}

	/**
	 * The caller must set cargo.loadId to the owning load or unload row id beforehand; a nonzero
	 * _id or an insert returning -1 gives null.
	 */
	public synchronized Cargo insertCargo(Cargo cargo) {
		if (cargo._id != 0) {
			log
					.warn("DataStore: unable to insert currently managed cargo, should be updated instead");
			cargo = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.cargoToContentValues(cargo);
			long cargoId = db.insert(CARGOS_TABLE_NAME, null, values);

			if (cargoId == -1) {
				log.warn("DataStore: error during inserting cargo");
				db.close();
				cargo = null;
			} else {
				log.debug("DataStore: inserted cargo with id " + cargoId);
				cargo._id = cargoId;
				db.close();
			}
		}
		return cargo;
	}

	/**
	 * Rewrites the cargo row matched by id; null when the id is 0 or no row matched.
	 */
	public synchronized Cargo updateCargo(Cargo cargo) {
		if (cargo._id == 0) {
			log
					.warn("DataStore: unable to update currently unmanaged cargo, should be inserted instead");
			cargo = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.cargoToContentValues(cargo);
			int count = db.update(CARGOS_TABLE_NAME, values, ID_FIELD + " = ? ",
					new String[] { cargo._id + "" });

			if (count == 0) {
				log.warn("DataStore: error during updating cargo with id "
						+ cargo._id);
				db.close();
				cargo = null;
			} else {
				log.debug("DataStore: updated cargo with id " + cargo._id);
				db.close();
			}
		}

		return cargo;
	}

	/**
	 * Returns true only when a row with that id existed and was removed.
	 */
	public synchronized boolean deleteCargo(long cargoId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = db.delete(CARGOS_TABLE_NAME, ID_FIELD + " = ? ",
				new String[] { cargoId + "" });
		log.debug("DataStore: deleted " + count + " row(s) for cargo id "
				+ cargoId);
		db.close();

		return (count > 0);
	}

	/**
	 * Lookup by row id with LIMIT 1; null on a miss.
	 */
	public synchronized OrderComment getOrderComment(long orderCommentId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		OrderComment orderComment = null;

		Cursor cursor = db.rawQuery("SELECT * FROM " + ORDER_COMMENTS_TABLE_NAME
				+ " WHERE " + ID_FIELD + " = ?" + " LIMIT 1",
				new String[] { "" + orderCommentId });
		cursor.moveToFirst();

		if (cursor.getCount() == 1) {
			orderComment = converters.cursorToOrderComment(cursor);
		} else {
			log.warn("DataStore: found " + cursor.getCount()
					+ " OrderComment rows while expecting 1");
		}

		cursor.close();
		db.close();

		return orderComment;
	}

	/**
	 * Same insert contract as insertOrder: a nonzero id or an insert returning -1 gives null, and
	 * success writes the new row id onto the object.
	 */
	public synchronized OrderComment insertOrderComment(OrderComment orderComment) {
		if (orderComment._id != 0) {
			log
					.warn("DataStore: unable to insert currently managed order comment, should be updated instead");
			orderComment = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.orderCommentToContentValues(orderComment);
			long orderCommentId = db.insert(ORDER_COMMENTS_TABLE_NAME, null, values);

			if (orderCommentId == -1) {
				log.warn("DataStore: error during inserting order comment");
				db.close();
				orderComment = null;
			} else {
				log.debug("DataStore: inserted order comment with id " + orderCommentId);
				orderComment._id = orderCommentId;
				db.close();
			}
		}
		return orderComment;
	}

	/**
	 * Rewrites the comment row matched by id; null when the id is 0 or no row matched.
	 */
	public synchronized OrderComment updateOrderComment(OrderComment orderComment) {
		if (orderComment._id == 0) {
			log
					.warn("DataStore: unable to update currently unmanaged order comment, should be inserted instead");
			orderComment = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.orderCommentToContentValues(orderComment);
			int count = db.update(ORDER_COMMENTS_TABLE_NAME, values, ID_FIELD + " = ? ",
					new String[] { orderComment._id + "" });

			if (count == 0) {
				log.warn("DataStore: error during updating order comment with id "
						+ orderComment._id);
				db.close();
				orderComment = null;
			} else {
				log.debug("DataStore: updated order comment with id " + orderComment._id);
				db.close();
			}
		}

		return orderComment;
	}

	/**
	 * Returns true when a comment row with that id was removed.
	 */
	public synchronized boolean deleteOrderComment(long orderCommentId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = db.delete(ORDER_COMMENTS_TABLE_NAME, ID_FIELD + " = ? ", new String[] { orderCommentId + "" });
		log.debug("DataStore: deleted " + count + " row(s) for order comment id " + orderCommentId);
		db.close();

		return (count > 0);
	}
	
	/**
	 * Returns only load rows of the order, with no ORDER BY; their cargos are left unset, which
	 * fillOrderDetails fills in.
	 */
	public synchronized List<Load> findLoadsByOrderId(long orderId) {
		List<Load> loads = new LinkedList<Load>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + LOADS_TABLE_NAME
				+ " WHERE " + LOADS_ORDER_ID + " = ? AND " + LOADS_IS_LOAD
				+ " = 1", new String[] { "" + orderId });
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			Load load = converters.cursorToLoad(cursor);
			loads.add(load);

			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return loads;
	}

	/**
	 * Unload counterpart of findLoadsByOrderId, filtering on is_load 0.
	 */
	public synchronized List<Unload> findUnloadsByOrderId(long orderId) {
		List<Unload> unloads = new LinkedList<Unload>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + LOADS_TABLE_NAME
				+ " WHERE " + LOADS_ORDER_ID + " = ? AND " + LOADS_IS_LOAD
				+ " = 0", new String[] { "" + orderId });
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			Unload unload = converters.cursorToUnload(cursor);
			unloads.add(unload);

			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return unloads;
	}

	/**
	 * load_id can hold a load or an unload row id, so this serves both kinds.
	 */
	public synchronized List<Cargo> findCargosByLoadId(long loadId) {
		List<Cargo> cargos = new LinkedList<Cargo>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + CARGOS_TABLE_NAME
				+ " WHERE " + CARGOS_LOAD_ID + " = ?",
				new String[] { loadId + "" });
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			Cargo cargo = converters.cursorToCargo(cursor);
			cargos.add(cargo);

			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return cargos;
	}

	/**
	 * Returns the comments stored for one order row id, with no ORDER BY; empty list when none
	 * exist.
	 */
	public synchronized List<OrderComment> findOrderCommentsByOrderId(long orderId) {
		List<OrderComment> orderComments = new LinkedList<OrderComment>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + ORDER_COMMENTS_TABLE_NAME
				+ " WHERE " + ORDER_COMMENTS_ORDER_ID + " = ?",
				new String[] { orderId + "" });
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			OrderComment orderComment = converters.cursorToOrderComment(cursor);
			orderComments.add(orderComment);

			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return orderComments;
	}
	/**
	 * Not synchronized: it issues several locked queries one after another, so another thread can
	 * change the tables between them and the result is not one snapshot. It replaces the loads,
	 * unloads and comments lists on the passed object and returns that same object, running one
	 * extra cargo query per load and per unload.
	 */
	public Order fillOrderDetails(Order order) {
		// An id of 0 only logs a warning; execution continues and every query runs with 0 as the
		// order id.
		if (order._id == 0) {
			log
					.warn("DataStore: unable to fill order without id");
			
		}
		order.loads = findLoadsByOrderId(order._id);
		for (Load load : order.loads) {
			 load.cargos = findCargosByLoadId(load._id); 
		}
		order.unloads = findUnloadsByOrderId(order._id);
		for (Unload unload : order.unloads) {
			unload.cargos = findCargosByLoadId(unload._id);
		}
		order.comments = findOrderCommentsByOrderId(order._id);
		return order;
	}

	/**
	 * Same insert contract as the other inserts: a nonzero id or an insert returning -1 gives
	 * null, and success writes the row id onto the message.
	 */
	public synchronized RecievedMessage insertRecievedMessage(RecievedMessage msg) {
		if (msg._id != 0) {
			log
					.warn("DataStore: unable to insert currently managed recieved message, should be updated instead");
			msg = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.recievedMessageToContentValues(msg);
			long messageId = db.insert(RECIEVED_MESSAGES_TABLE_NAME, null, values);

			if (messageId == -1) {
				log.warn("DataStore: error during inserting recieved message");
				db.close();
				msg = null;
			} else {
				log.debug("DataStore: inserted recieved message with id " + messageId);
				msg._id = messageId;
				db.close();
			}
		}
		return msg;
	}

	/**
	 * Same insert contract; the new row id written onto msg is what updateQueuedMessageTimestamp
	 * later takes.
	 */
	public synchronized QueuedMessage insertQueuedMessage(QueuedMessage msg) {
		if (msg._id != 0) {
			log
					.warn("DataStore: unable to insert currently managed queued message, should be updated instead");
			msg = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.queuedMessageToContentValues(msg);
			long messageId = db.insert(QUEUED_MESSAGES_TABLE_NAME, null, values);

			if (messageId == -1) {
				log.warn("DataStore: error during inserting queued message");
				db.close();
				msg = null;
			} else {
				log.debug("DataStore: inserted queued message with id " + messageId);
				msg._id = messageId;
				db.close();
			}
		}
		return msg;
	}

	/**
	 * Deletes every row with that msg_id and returns true if at least one existed.
	 */
	public synchronized boolean deleteQueuedMessageByMsgId(String msgId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = db.delete(QUEUED_MESSAGES_TABLE_NAME, QUEUED_MESSAGES_MSG_ID + " = ? ", new String[] { msgId });
		log.debug("DataStore: deleted " + count + " row(s) for queued message with msgId " + msgId);
		db.close();

		return (count > 0);
	}

	/**
	 * Strictly older: with timestamp 5000 a row stamped 5000 is not returned, one stamped 4999 is.
	 * No ORDER BY, so rows come in the order SQLite yields.
	 */
	public synchronized List<QueuedMessage> findQueuedMessagesOlderThanTimestamp(long timestamp) {
		List<QueuedMessage> queuedMessages = new LinkedList<QueuedMessage>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + QUEUED_MESSAGES_TABLE_NAME
				+ " WHERE " + QUEUED_MESSAGES_TIMESTAMP + " < ?", new String[] { timestamp + "" });
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			QueuedMessage queuedMessage = converters.cursorToQueuedMessage(cursor);
			queuedMessages.add(queuedMessage);

			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return queuedMessages;
	}

	/**
	 * Changes only the timestamp column of the row with this row id, with no check that id is
	 * nonzero. Setting it to 5000 keeps the row out of findQueuedMessagesOlderThanTimestamp for
	 * any cutoff up to and including 5000. Returns false when no row has the id.
	 */
	public synchronized boolean updateQueuedMessageTimestamp(long id, long timestamp) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(QUEUED_MESSAGES_TIMESTAMP, timestamp);
		int count = db.update(QUEUED_MESSAGES_TABLE_NAME, values, ID_FIELD + " = ? ",
				new String[] { id + "" });
		boolean result;

		if (count == 0) {
			log.warn("DataStore: error during updating queued message timestamp with id "
					+ id);
			db.close();
			result = false;
		} else {
			log.debug("DataStore: updated queued message timestamp with id " + id);
			db.close();
			result = true;
		}

		return result;
	}

	/**
	 * Looks up by row id with no is_for_order filter, so it can return a general or an order
	 * status.
	 */
	public synchronized RoadStatus getRoadStatus(long roadStatusId)  {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		RoadStatus roadStatus = null;
		Cursor cursor = db.rawQuery("SELECT * FROM " + ROAD_STATUSES_TABLE_NAME+" WHERE " + ID_FIELD +" = ? LIMIT 1" , 
				new String[] {roadStatusId + ""});
		cursor.moveToFirst();
		if (cursor.getCount()==1){
			roadStatus = converters.cursorToRoadStatus(cursor);
		}
		else{
			log.warn("DataStore: found "+cursor.getCount()+" road statuses rows while expecting 1");
		}
		cursor.close();
		db.close();
		return roadStatus;
	}
	
	public synchronized RoadStatus getRoadStatusByStatusId(String statusId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		RoadStatus roadStatus = null;
		// The is_for_order test is wrapped in parentheses so the status_id condition applies to
		// both the NULL and the 0 branch; without them AND would bind first and any row with a
		// NULL flag would match.
		Cursor cursor = db.rawQuery("SELECT * FROM " + ROAD_STATUSES_TABLE_NAME+" WHERE "
				+ ROAD_STATUSES_STATUS_ID +" = ? "
				+ " AND (" + ROAD_STATUSES_IS_FOR_ORDER + " IS NULL OR " + ROAD_STATUSES_IS_FOR_ORDER + " = 0) "
				+ " LIMIT 1" , 
				new String[] {statusId + ""});
		cursor.moveToFirst();
		if (cursor.getCount()==1){
			roadStatus = converters.cursorToRoadStatus(cursor);
		}
		else{
			log.warn("DataStore: found "+cursor.getCount()+" road statuses rows while expecting 1");
		}
		cursor.close();
		db.close();
		return roadStatus;
	}

	/**
	 * Order statuses only: is_for_order must be exactly 1.
	 */
	public synchronized RoadStatus getOrderStatusByStatusId(String statusId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		RoadStatus roadStatus = null;
		Cursor cursor = db.rawQuery("SELECT * FROM " + ROAD_STATUSES_TABLE_NAME+" WHERE "
				+ ROAD_STATUSES_STATUS_ID +" = ? "
				+ " AND " + ROAD_STATUSES_IS_FOR_ORDER + " = 1 "
				+ " LIMIT 1" ,
				new String[] {statusId + ""});
		cursor.moveToFirst();
		if (cursor.getCount()==1){
			roadStatus = converters.cursorToRoadStatus(cursor);
		}
		else{
			log.warn("DataStore: found "+cursor.getCount()+" road statuses rows while expecting 1");
		}
		cursor.close();
		db.close();
		return roadStatus;
	}
	/**
	 * Same insert contract: a nonzero id or an insert returning -1 gives null, success writes the
	 * row id onto the status.
	 */
	public synchronized RoadStatus insertRoadStatus(RoadStatus roadStatus)  {
		if (roadStatus._id != 0) {
			log
			.warn("DataStore: unable to insert currently managed road status, should be updated instead");
			roadStatus = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.roadStatusToContentValues(roadStatus);
			long roadStatusId = db.insert(ROAD_STATUSES_TABLE_NAME, null, values);

			if (roadStatusId == -1) {
				log.warn("DataStore: error during inserting road status");
				db.close();
				roadStatus = null;
			} else {
				log.debug("DataStore: inserted road status with id " + roadStatusId);
				roadStatus._id = roadStatusId;
				db.close();
			}
		}
		return roadStatus;
	}

	public synchronized List<RoadStatus> findAllRoadStatusesOrderById()  {
		List<RoadStatus> roadStatuses = new LinkedList<RoadStatus>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The WHERE holds only the OR pair, so no parentheses are needed; general statuses come
		// back in row id order, with no parent filter.
		Cursor cursor = db.rawQuery("SELECT * FROM " + ROAD_STATUSES_TABLE_NAME
				+ " WHERE " + ROAD_STATUSES_IS_FOR_ORDER + " IS NULL OR " +ROAD_STATUSES_IS_FOR_ORDER + " = 0 " 
				+ " ORDER BY "+ID_FIELD,
				null);
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			RoadStatus roadStatus = converters.cursorToRoadStatus(cursor);
			roadStatuses.add(roadStatus);

			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return roadStatuses;
	}
	/** return top level road statuses without orders statuses order by ID**/
	public synchronized List<RoadStatus> findRootRoadStatusesOrderById()  {
		List<RoadStatus> roadStatuses = new LinkedList<RoadStatus>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Top-level means parent_id IS NULL; the OR is parenthesized so that condition holds for
		// both flag branches.
		Cursor cursor = db.rawQuery("SELECT * FROM " + ROAD_STATUSES_TABLE_NAME
				+ " WHERE " + ROAD_STATUSES_PARENT_ID+" IS NULL AND ( " + ROAD_STATUSES_IS_FOR_ORDER + " IS NULL OR " +ROAD_STATUSES_IS_FOR_ORDER + " = 0 ) " 
				+ " ORDER BY "+ID_FIELD,
				null);
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			RoadStatus roadStatus = converters.cursorToRoadStatus(cursor);
			roadStatuses.add(roadStatus);

			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return roadStatuses;
	}
	/**
	 * Root statuses flagged for orders: parent_id NULL and is_for_order exactly 1, in row id
	 * order.
	 */
	public synchronized List<RoadStatus> findRootRoadStatusesForOrdersOrderById()  {
		List<RoadStatus> roadStatuses = new LinkedList<RoadStatus>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + ROAD_STATUSES_TABLE_NAME
				+ " WHERE " + ROAD_STATUSES_PARENT_ID+" IS NULL AND " + ROAD_STATUSES_IS_FOR_ORDER + " = 1 " 
				+ " ORDER BY "+ID_FIELD,
				null);
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			RoadStatus roadStatus = converters.cursorToRoadStatus(cursor);
			roadStatuses.add(roadStatus);

			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return roadStatuses;
	}
	
	
	/**
	 * Matches db_parent_id without an is_for_order filter, so it returns children of either kind
	 * under the given parent row id.
	 */
	public synchronized List<RoadStatus> findRoadStatusesForParentOrderById(long parentId)  {
		List<RoadStatus> roadStatuses = new LinkedList<RoadStatus>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + ROAD_STATUSES_TABLE_NAME
				+ " WHERE " + ROAD_STATUSES_DB_PARENT_ID+" = ? " 
				+ " ORDER BY "+ID_FIELD,
				new String[] {""+parentId});
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			RoadStatus roadStatus = converters.cursorToRoadStatus(cursor);
			roadStatuses.add(roadStatus);

			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return roadStatuses;
	}
	
	/**
	 * Same insert contract as the other inserts, writing into road_statuses_options.
	 */
	public synchronized Options insertOptions(Options options){
		if (options._id != 0) {
			log
			.warn("DataStore: unable to insert currently managed options, should be updated instead");
			options = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.optionsToContentValues(options);
			long optionsId = db.insert(ROAD_STATUSES_OPTIONS_TABLE_NAME, null, values);

			if (optionsId == -1) {
				log.warn("DataStore: error during inserting options");
				db.close();
				options = null;
			} else {
				log.debug("DataStore: inserted options with id " + optionsId);
				options._id = optionsId;
				db.close();
			}
		}
		return options;
	}

	/**
	 * Lists the options rows for a status key bound as text, in row id order; an empty list when
	 * none match.
	 */
	public synchronized List<Options> findOptionsListForRouteStatusOrderById(String roadStatusId)  {
		List<Options> optionsList = new LinkedList<Options>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + ROAD_STATUSES_OPTIONS_TABLE_NAME
				+ " WHERE " + ROAD_STATUSES_OPTIONS_ROAD_STATUS_ID+" = ? " 
				+ " ORDER BY "+ID_FIELD,
				new String[] {roadStatusId});
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			Options options = converters.cursorToOptions(cursor);
			optionsList.add(options);

			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return optionsList;
	}
	/**
	 * Same insert contract, writing into road_statuses_option.
	 */
	public synchronized Option insertOption(Option option){
		if (option._id != 0) {
			log
			.warn("DataStore: unable to insert currently managed option, should be updated instead");
			option = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.optionToContentValues(option);
			long optionId = db.insert(ROAD_STATUSES_OPTION_TABLE_NAME, null, values);

			if (optionId == -1) {
				log.warn("DataStore: error during inserting option");
				db.close();
				option = null;
			} else {
				log.debug("DataStore: inserted option with id " + optionId);
				option._id = optionId;
				db.close();
			}
		}
		return option;
	}

	/**
	 * Lists the option rows belonging to one options key, in row id order.
	 */
	public synchronized List<Option> findOptionListForOptionsOrderById(String optionsId)  {
		List<Option> optionList = new LinkedList<Option>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + ROAD_STATUSES_OPTION_TABLE_NAME
				+ " WHERE " + ROAD_STATUSES_OPTION_OPTIONS_ID+" = ? " 
				+ " ORDER BY "+ID_FIELD,
				new String[] {optionsId});
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			Option option = converters.cursorToOption(cursor);
			optionList.add(option);

			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return optionList;
	}
	/**
	 * Same insert contract, writing into road_statuses_checkbox.
	 */
	public synchronized Checkbox insertCheckbox(Checkbox checkbox){
		if (checkbox._id != 0) {
			log
			.warn("DataStore: unable to insert currently managed checkbox, should be updated instead");
			checkbox = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.checkboxToContentValues(checkbox);
			long checkboxId = db.insert(ROAD_STATUSES_CHECKBOX_TABLE_NAME, null, values);

			if (checkboxId == -1) {
				log.warn("DataStore: error during inserting checkbox");
				db.close();
				checkbox = null;
			} else {
				log.debug("DataStore: inserted checkbox with id " + checkboxId);
				checkbox._id = checkboxId;
				db.close();
			}
		}
		return checkbox;
	}
	
	/**
	 * Lists the checkbox rows for a status key bound as text, in row id order.
	 */
	public synchronized List<Checkbox> findCheckboxListForRouteStatusOrderById(String roadStatusId)  {
		List<Checkbox> checkboxList = new LinkedList<Checkbox>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + ROAD_STATUSES_CHECKBOX_TABLE_NAME
				+ " WHERE " + ROAD_STATUSES_CHECKBOX_ROAD_STATUS_ID+" = ? " 
				+ " ORDER BY "+ID_FIELD,
				new String[] {roadStatusId});
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			Checkbox checkbox = converters.cursorToCheckbox(cursor);
			checkboxList.add(checkbox);

			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return checkboxList;
	}
	/**
	 * Same insert contract, writing into road_statuses_comment.
	 */
	public synchronized Comment insertComment(Comment comment){
		if (comment._id != 0) {
			log
			.warn("DataStore: unable to insert currently managed comment, should be updated instead");
			comment = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.commentToContentValues(comment);
			long commentId = db.insert(ROAD_STATUSES_COMMENT_TABLE_NAME, null, values);

			if (commentId == -1) {
				log.warn("DataStore: error during inserting comment");
				db.close();
				comment = null;
			} else {
				log.debug("DataStore: inserted comment with id " + commentId);
				comment._id = commentId;
				db.close();
			}
		}
		return comment;
	}
	
	/**
	 * Lists the comment rows for a status key bound as text, in row id order.
	 */
	public synchronized List<Comment> findCommentListForRouteStatusOrderById(String roadStatusId)  {
		List<Comment> commentList = new LinkedList<Comment>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + ROAD_STATUSES_COMMENT_TABLE_NAME
				+ " WHERE " + ROAD_STATUSES_COMMENT_ROAD_STATUS_ID+" = ? " 
				+ " ORDER BY "+ID_FIELD,
				new String[] {roadStatusId});
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			Comment comment = converters.cursorToComment(cursor);
			commentList.add(comment);

			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return commentList;
	}

	/**
	 * Same insert contract, writing into road_statuses_image.
	 */
	public synchronized Image insertImage(Image image){
		if (image._id != 0) {
			log
			.warn("DataStore: unable to insert currently managed image, should be updated instead");
			image = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.imageToContentValues(image);
			long imageId = db.insert(ROAD_STATUSES_IMAGE_TABLE_NAME, null, values);

			if (imageId == -1) {
				log.warn("DataStore: error during inserting image");
				db.close();
				image = null;
			} else {
				log.debug("DataStore: inserted image with id " + imageId);
				image._id = imageId;
				db.close();
			}
		}
		return image;
	}
	
	/**
	 * Lists the image rows for a status key bound as text, in row id order.
	 */
	public synchronized List<Image> findImageListForRouteStatusOrderById(String roadStatusId)  {
		List<Image> imageList = new LinkedList<Image>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + ROAD_STATUSES_IMAGE_TABLE_NAME
				+ " WHERE " + ROAD_STATUSES_IMAGE_ROAD_STATUS_ID+" = ? " 
				+ " ORDER BY "+ID_FIELD,
				new String[] {roadStatusId});
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			Image image = converters.cursorToImage(cursor);
			imageList.add(image);

			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return imageList;
	}
	
	/**
	 * Same insert contract, writing into road_statuses_signature.
	 */
	public synchronized Signature insertSignature(Signature signature){
		if (signature._id != 0) {
			log
			.warn("DataStore: unable to insert currently managed signature, should be updated instead");
			signature = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.signatureToContentValues(signature);
			long signatureId = db.insert(ROAD_STATUSES_SIGNATURE_TABLE_NAME, null, values);

			if (signatureId == -1) {
				log.warn("DataStore: error during inserting signature");
				db.close();
				signature = null;
			} else {
				log.debug("DataStore: inserted signature with id " + signatureId);
				signature._id = signatureId;
				db.close();
			}
		}
		return signature;
	}
	/**
	 * Lists the signature rows for a status key bound as text, in row id order.
	 */
	public synchronized List<Signature> findSignatureListForRouteStatusOrderById(String roadStatusId)  {
		List<Signature> signatureList = new LinkedList<Signature>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + ROAD_STATUSES_SIGNATURE_TABLE_NAME
				+ " WHERE " + ROAD_STATUSES_SIGNATURE_ROAD_STATUS_ID+" = ? " 
				+ " ORDER BY "+ID_FIELD,
				new String[] {roadStatusId});
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			Signature signature = converters.cursorToSignature(cursor);
			signatureList.add(signature);

			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return signatureList;
	}
	
	/**
	 * Reads the general current status, a row whose order_id is NULL or -1; LIMIT applies after
	 * the whole OR, so at most one row comes back, and a miss returns null.
	 */
	public synchronized CurrentRoadStatus getCurrentRoadStatus() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		CurrentRoadStatus currentRoadStatus = null;
		Cursor cursor = db.rawQuery("SELECT * FROM " + CURRENT_ROAD_STATUS_TABLE_NAME
				+ " WHERE " + CURRENT_ROAD_STATUS_ORDER_ID +" IS NULL OR " + CURRENT_ROAD_STATUS_ORDER_ID + " = -1 " + " LIMIT 1" , null);
		cursor.moveToFirst();
		if (cursor.getCount()==1){
			currentRoadStatus = converters.cursorToCurrentRoadStatus(cursor);
		}
		else{
			log.warn("DataStore: found "+cursor.getCount()+" current road statuses rows while expecting 1");
		}
		cursor.close();
		db.close();
		return currentRoadStatus;
	}
	
	/**
	 * Same insert contract: a nonzero id or an insert returning -1 gives null, success writes the
	 * row id onto the object.
	 */
	public synchronized CurrentRoadStatus insertCurrentRoadStatus(CurrentRoadStatus currentRoadStatus) {
		if (currentRoadStatus._id != 0) {
			log
			.warn("DataStore: unable to insert currently managed current road status, should be updated instead");
			currentRoadStatus = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.currentRoadStatusToContentValues(currentRoadStatus);
			long currentRoadStatusId = db.insert(CURRENT_ROAD_STATUS_TABLE_NAME, null, values);

			if (currentRoadStatusId == -1) {
				log.warn("DataStore: error during inserting current road status");
				db.close();
				currentRoadStatus = null;
			} else {
				log.debug("DataStore: inserted current road status with id " + currentRoadStatusId);
				currentRoadStatus._id = currentRoadStatusId;
				db.close();
			}
		}
		return currentRoadStatus;
	}
	
	/**
	 * Rewrites the row matched by id; null when the id is 0 or no row matched.
	 */
	public synchronized CurrentRoadStatus updateCurrentRoadStatus(CurrentRoadStatus currentRoadStatus) {
		if (currentRoadStatus._id == 0) {
			log
					.warn("DataStore: unable to update currently unmanaged current road status, should be inserted instead");
			currentRoadStatus = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.currentRoadStatusToContentValues(currentRoadStatus);
			int count = db.update(CURRENT_ROAD_STATUS_TABLE_NAME, values, ID_FIELD + " = ? ",
					new String[] { currentRoadStatus._id + "" });

			if (count == 0) {
				log.warn("DataStore: error during updating current road status with id "
						+ currentRoadStatus._id);
				db.close();
				currentRoadStatus = null;
			} else {
				log.debug("DataStore: updated current road status with id " + currentRoadStatus._id);
				db.close();
			}
		}

		return currentRoadStatus;
	}
	
	/**
	 * Clears the general road-status set in one transaction: the general current status, then the
	 * general rows of road_statuses_option, road_statuses_options, comment, checkbox, image and
	 * signature tables, and finally the general statuses. Rows flagged for orders stay. Any
	 * exception rolls all of it back and the method returns silently, since it reports nothing.
	 */
	public synchronized void deleteCurrentRoadStatusAndAllRoadStatuses() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(
					DataStore.CURRENT_ROAD_STATUS_TABLE_NAME, 
					CURRENT_ROAD_STATUS_ORDER_ID + " IS NULL OR " + CURRENT_ROAD_STATUS_ORDER_ID + " = -1 ", 
					null);
			db.delete(DataStore.ROAD_STATUSES_OPTION_TABLE_NAME,
					ROAD_STATUSES_OPTION_IS_FOR_ORDER +" IS NULL OR " 
				    + ROAD_STATUSES_OPTION_IS_FOR_ORDER + " = 0", 
				    null);
	   		db.delete(DataStore.ROAD_STATUSES_OPTIONS_TABLE_NAME,
					ROAD_STATUSES_OPTIONS_IS_FOR_ORDER +" IS NULL OR " 
					+ ROAD_STATUSES_OPTIONS_IS_FOR_ORDER + " = 0", 
					null);
	   		db.delete(DataStore.ROAD_STATUSES_COMMENT_TABLE_NAME,
					ROAD_STATUSES_COMMENT_IS_FOR_ORDER +" IS NULL OR " 
					+ ROAD_STATUSES_COMMENT_IS_FOR_ORDER + " = 0", 
					null);
	   		db.delete(DataStore.ROAD_STATUSES_CHECKBOX_TABLE_NAME,
					ROAD_STATUSES_CHECKBOX_IS_FOR_ORDER +" IS NULL OR " 
					+ ROAD_STATUSES_CHECKBOX_IS_FOR_ORDER + " = 0", 
					null);
	   		db.delete(DataStore.ROAD_STATUSES_IMAGE_TABLE_NAME,
	   				ROAD_STATUSES_IMAGE_IS_FOR_ORDER +" IS NULL OR " 
				    + ROAD_STATUSES_IMAGE_IS_FOR_ORDER + " = 0", 
				    null);
	   		db.delete(DataStore.ROAD_STATUSES_SIGNATURE_TABLE_NAME,
					ROAD_STATUSES_SIGNATURE_IS_FOR_ORDER +" IS NULL OR " 
				    + ROAD_STATUSES_SIGNATURE_IS_FOR_ORDER + " = 0", 
				    null);
			db.delete(DataStore.ROAD_STATUSES_TABLE_NAME,
					ROAD_STATUSES_IS_FOR_ORDER +" IS NULL OR " + ROAD_STATUSES_IS_FOR_ORDER + " = 0", 
					null);
			// Commits all eight deletes at once; nothing is removed unless every delete succeeded.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			log.warn("DataStore: unable to delete current road status and road statuses, reason: ", e);
			db.endTransaction();
			db.close();
			return ;
		}
		db.endTransaction();
		db.close();
	}
	
	/**
	 * Reads the current status stored for one order id; LIMIT 1 returns one row if several exist,
	 * null if none.
	 */
	public synchronized CurrentRoadStatus getCurrentRoadStatusForOrderId(long orderId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		CurrentRoadStatus currentRoadStatus = null;
		Cursor cursor = db.rawQuery("SELECT * FROM " + CURRENT_ROAD_STATUS_TABLE_NAME
				+ " WHERE " + CURRENT_ROAD_STATUS_ORDER_ID +" = ? " + " LIMIT 1" , 
				new String[] {orderId + ""});
		cursor.moveToFirst();
		if (cursor.getCount()==1){
			currentRoadStatus = converters.cursorToCurrentRoadStatus(cursor);
		}
		else{
			log.warn("DataStore: found "+cursor.getCount()+" current road statuses rows while expecting 1");
		}
		cursor.close();
		db.close();
		return currentRoadStatus;		
	}
	/**
	 * Clears the order-specific set: current statuses with order_id above -1, so every order's row
	 * goes while NULL and -1 rows stay, and each table's rows with is_for_order above 0. NULL
	 * flags fail the > test, so general rows are kept. Failure rolls back and returns silently.
	 */
	public synchronized void deleteCurrentRoadStatusAndAllRoadStatusesForOrders() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(
					DataStore.CURRENT_ROAD_STATUS_TABLE_NAME, 
					CURRENT_ROAD_STATUS_ORDER_ID + " > -1 ", 
					null);
			db.delete(DataStore.ROAD_STATUSES_OPTION_TABLE_NAME,
					ROAD_STATUSES_OPTION_IS_FOR_ORDER +" > 0", 
					null);
	   		db.delete(DataStore.ROAD_STATUSES_OPTIONS_TABLE_NAME,
	   				ROAD_STATUSES_OPTIONS_IS_FOR_ORDER +" > 0", 
					null);
	   		db.delete(DataStore.ROAD_STATUSES_COMMENT_TABLE_NAME,
	   				ROAD_STATUSES_COMMENT_IS_FOR_ORDER +" > 0", 
					null);
	   		db.delete(DataStore.ROAD_STATUSES_CHECKBOX_TABLE_NAME,
	   				ROAD_STATUSES_CHECKBOX_IS_FOR_ORDER +" > 0", 
					null);
	   		db.delete(DataStore.ROAD_STATUSES_IMAGE_TABLE_NAME,
	   				ROAD_STATUSES_IMAGE_IS_FOR_ORDER +" > 0",
					null);
	   		db.delete(DataStore.ROAD_STATUSES_SIGNATURE_TABLE_NAME,
	   				ROAD_STATUSES_SIGNATURE_IS_FOR_ORDER +" > 0", 
					null);
			db.delete(DataStore.ROAD_STATUSES_TABLE_NAME,
					ROAD_STATUSES_IS_FOR_ORDER +" > 0", 
					null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			log.warn("DataStore: unable to delete current road status and road statuses, reason: ", e);
			db.endTransaction();
			db.close();
			return ;
		}
		db.endTransaction();
		db.close();
		
	}

	/**
	 * Same insert contract: a nonzero id or an insert returning -1 gives null, success writes the
	 * row id onto the message.
	 */
	public synchronized ChatMessage insertChatMessage(ChatMessage chatMessage) {
		if (chatMessage._id != 0) {
			log
			.warn("DataStore: unable to insert currently managed chat message, should be updated instead");
			chatMessage = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.chatMessageToContentValues(chatMessage);
			long chatMessageId = db.insert(CHAT_MESSAGES_TABLE_NAME, null, values);

			if (chatMessageId == -1) {
				log.warn("DataStore: error during inserting chat message");
				db.close();
				chatMessage = null;
			} else {
				log.debug("DataStore: inserted chat message with id " + chatMessageId);
				chatMessage._id = chatMessageId;
				db.close();
			}
		}
		return chatMessage;
	}

	/**
	 * Takes the newest limit messages by timestamp and reverses them so the list runs oldest
	 * first. With timestamps 1 to 10 and limit 3, the query yields 10, 9, 8 and the method returns
	 * 8, 9, 10. limit is a long concatenated into the SQL.
	 */
	public synchronized List<ChatMessage> listChatMessagesWithLimit(long limit) {
		List<ChatMessage> chatMessages = new LinkedList<ChatMessage>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM "
				+ DataStore.CHAT_MESSAGES_TABLE_NAME + " ORDER BY "
				+ CHAT_MESSAGES_TIMESTAMP + " DESC"
				+ " LIMIT " + limit, null);
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			ChatMessage chatMessage = converters.cursorToChatMessage(cursor);
			chatMessages.add(chatMessage);

			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		Collections.reverse(chatMessages);

		return chatMessages;
	}

	/**
	 * Pages through messages sent by or to the participant, newest first in SQL, then reversed.
	 * SQLite reads LIMIT a, b as offset a and count b, so offset 20 and limit 10 skip the 20
	 * newest matches and return the next 10 in ascending time order.
	 */
	public synchronized List<ChatMessage> listChatMessagesByParticipantWithLimitAndOffsetOrderByTimestamp(
			String chatParticipant, long limit, long offset) {
		List<ChatMessage> chatMessages = new LinkedList<ChatMessage>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM "
				+ DataStore.CHAT_MESSAGES_TABLE_NAME + " WHERE "
				+ CHAT_MESSAGES_MESSAGE_FROM + " = ? OR "
				+ CHAT_MESSAGES_MESSAGE_TO + " = ? " 
				+ " ORDER BY " + CHAT_MESSAGES_TIMESTAMP + " DESC"
				+ " LIMIT " + offset + " , " + limit, new String[] {
				chatParticipant, chatParticipant });
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			ChatMessage chatMessage = converters.cursorToChatMessage(cursor);
			chatMessages.add(chatMessage);

			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		Collections.reverse(chatMessages);

		return chatMessages;
	}

	/**
	 * Collects each sender and each recipient other than the excluded name; UNION already merges
	 * duplicates across the two sides and the outer GROUP BY keeps one row per name. NULL senders
	 * or recipients fail the <> test and are left out. The query has no ORDER BY.
	 */
	public synchronized List<String> listChatParticipantsExcludingParticipant(
			String excludingParticipant) {
		List<String> chatParticipants = new LinkedList<String>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db
				.rawQuery(
						"SELECT participant FROM "
								+ "( SELECT "
								+ CHAT_MESSAGES_MESSAGE_FROM
								+ " AS participant FROM "
								+ DataStore.CHAT_MESSAGES_TABLE_NAME
								+ " WHERE "
								+ CHAT_MESSAGES_MESSAGE_FROM
								+ " <> ?"
								+ " GROUP BY "
								+ CHAT_MESSAGES_MESSAGE_FROM
								+ " UNION "
								+ "SELECT "
								+ CHAT_MESSAGES_MESSAGE_TO
								+ " AS participant FROM "
								+ DataStore.CHAT_MESSAGES_TABLE_NAME
								+ " WHERE "
								+ CHAT_MESSAGES_MESSAGE_TO
								+ " <> ?"
								+ " GROUP BY "
								+ CHAT_MESSAGES_MESSAGE_TO
								+ " ) "
								+ "GROUP BY participant;",
						new String[] { excludingParticipant,
								excludingParticipant });
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			// Both inner selects alias their column as participant, so column 0 holds the name.
			String chatParticipant = cursor.getString(0);
			chatParticipants.add(chatParticipant);

			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return chatParticipants;
	}

	/**
	 * Same insert contract: a nonzero id or an insert returning -1 gives null, success writes the
	 * row id onto the file.
	 */
	public synchronized QueuedFile insertQueuedFile(QueuedFile queuedFile) {
		if (queuedFile._id != 0) {
			log
			.warn("DataStore: unable to insert currently managed queued file, should be updated instead");
			queuedFile = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.queuedFileToContentValues(queuedFile);
			long queuedFileId = db.insert(QUEUED_FILE_TABLE_NAME, null, values);

			if (queuedFileId == -1) {
				log.warn("DataStore: error during inserting queued file");
				db.close();
				queuedFile = null;
			} else {
				log.debug("DataStore: inserted queued file with id " + queuedFileId);
				queuedFile._id = queuedFileId;
				db.close();
			}
		}
		return queuedFile;
	}

	/**
	 * Returns true when a queued file row with that id was removed.
	 */
	public synchronized boolean deleteQueuedFileById(long queuedFileId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = db.delete(QUEUED_FILE_TABLE_NAME, ID_FIELD + " = ? ",
				new String[] { queuedFileId + "" });
		log.debug("DataStore: deleted " + count + " row(s) for queued file with id " + queuedFileId);
		db.close();

		return (count > 0);
	}

	/**
	 * Returns rows whose is_sending is not 1, with no ORDER BY; an empty list when every row is
	 * marked.
	 */
	public synchronized List<QueuedFile> findQueuedFilesToSend() {
		List<QueuedFile> files = new LinkedList<QueuedFile>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + QUEUED_FILE_TABLE_NAME +
				" WHERE " + QUEUED_FILE_IS_SENDING + " <> ?", new String[] {"1"});
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			QueuedFile file = converters.cursorToQueuedFile(cursor);
			files.add(file);

			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return files;
	}

	/**
	 * Rewrites every converter column of the row with this id; if the values set is_sending to 1,
	 * the file no longer appears in findQueuedFilesToSend. Null when the id is 0 or no row
	 * matched.
	 */
	public synchronized QueuedFile updateQueuedFile(QueuedFile queuedFile) {
		if (queuedFile._id == 0) {
			log
					.warn("DataStore: unable to update currently unmanaged queued file, should be inserted instead");
			queuedFile = null;
		} else {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = converters.queuedFileToContentValues(queuedFile);
			int count = db.update(QUEUED_FILE_TABLE_NAME, values, ID_FIELD
					+ " = ? ", new String[] { queuedFile._id + "" });

			if (count == 0) {
				log.warn("DataStore: error during updating queued file with id "
						+ queuedFile._id);
				db.close();
				queuedFile = null;
			} else {
				log.debug("DataStore: updated queued file with id " + queuedFile._id);
				db.close();
			}
		}

		return queuedFile;
	}
}
