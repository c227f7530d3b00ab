/*
 * Builds and migrates the app's SQLite schema through Android's SQLiteOpenHelper callbacks. The
 * helper compares DATABASE_VERSION with the version stored in the file. With no file it calls
 * onCreate, which runs every CREATE statement and then the same ALTER statements used by later
 * upgrades. With an older file it calls onUpgrade, which runs only the steps above the stored
 * version. Both methods share the SQL constants, so a column added in one must be added in the
 * other, and each statement is logged at debug level just before it runs.
 */
package pl.dordero.spedycja.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.apache.log4j.Logger;

/**
 * Owns the schema of the local "dordero.db" file. A fresh install runs onCreate; an existing file
 * with a lower stored version runs onUpgrade. Both paths must end with the same tables and
 * columns.
 */
class DorderoDbOpenHelper extends SQLiteOpenHelper {
    /**
     * File name passed to SQLiteOpenHelper, which resolves it inside the app's database directory.
     */
    private static final String DATABASE_NAME = "dordero.db";
    /**
     * Written to the file once onCreate or onUpgrade returns. Raising it to 9 needs a matching
     * oldVersion < 9 block in onUpgrade and the same change in onCreate; otherwise fresh and
     * upgraded installs end with different schemas.
     */
    private static final int DATABASE_VERSION = 8;

    /**
     * Rows are keyed by the local integer id. The text order_id is UNIQUE, so a second row with
     * the same key is rejected by the constraint.
     */
    private static final String ORDERS_TABLE_CREATE_QUERY = "CREATE TABLE orders (id INTEGER PRIMARY KEY ASC, creation_time INTEGER"
            + " NOT NULL, order_id TEXT NOT NULL UNIQUE, vehicle_id TEXT, trailer_id TEXT, driver_id TEXT, name TEXT, driver_name TEXT,"
            + " contract TEXT, comment TEXT, status INTEGER, previous_status INTEGER, terminate_comment TEXT );";

    /**
     * loads.order_id joins to the local integer orders.id, not to the text orders.order_id column.
     */
    private static final String LOADS_TABLE_CREATE_QUERY = "CREATE TABLE loads (id INTEGER PRIMARY KEY ASC, order_id INTEGER NOT NULL,"
            + " location_no TEXT, name TEXT, street TEXT, no TEXT, app_no TEXT, city TEXT, zip TEXT, country TEXT, lat REAL, lon REAL,"
            + " start_time TEXT, stop_time TEXT, comment TEXT, is_load INTEGER," + " FOREIGN KEY(order_id) REFERENCES orders(id));";

    /**
     * cargos links to loads by load_id, and its order_id column is TEXT, unlike the INTEGER
     * order_id in loads and order_comments.
     */
    private static final String CARGOS_TABLE_CREATE_QUERY = "CREATE TABLE cargos (id INTEGER PRIMARY KEY ASC, load_id INTEGER, order_id TEXT,"
            + " cargo_name TEXT, quantity REAL, unit TEXT, total_weight TEXT, temp_control INTEGER, min_temp REAL, max_temp REAL,"
            + " comment TEXT, FOREIGN KEY(load_id) REFERENCES loads(id));";

    private static final String ORDER_COMMENTS_TABLE_CREATE_QUERY = "CREATE TABLE order_comments (id INTEGER PRIMARY KEY ASC, order_id INTEGER,"
            + " comment TEXT, FOREIGN KEY(order_id) REFERENCES orders(id));";

    /**
     * msg_id is NOT NULL UNIQUE here and in queued_messages, so storing an already known message
     * id is rejected instead of adding a duplicate row.
     */
    private static final String RECIEVED_MESSAGES_TABLE_CREATE_QUERY = "CREATE TABLE recieved_messages (id INTEGER PRIMARY KEY ASC,"
            + " msg_id TEXT NOT NULL UNIQUE, timestamp INTEGER );";

    private static final String QUEUED_MESSAGES_TABLE_CREATE_QUERY = "CREATE TABLE queued_messages (id INTEGER PRIMARY KEY ASC, msg_id TEXT"
            + " NOT NULL UNIQUE, body TEXT NOT NULL, timestamp INTEGER );";

    /**
     * db_parent_id references road_statuses itself, so statuses form a tree inside one table, and
     * parent_id keeps a text id alongside it.
     */
    private static final String ROAD_STATUSES_TABLE_CREATE_QUERY = "CREATE TABLE road_statuses (id INTEGER PRIMARY KEY ASC, "
            + "status_id TEXT NOT NULL, status_name TEXT, db_parent_id INTEGER, parent_id TEXT, confirmation INTEGER, "
            + "FOREIGN KEY(db_parent_id) REFERENCES road_statuses(id));";

    private static final String ROAD_STATUS_OPTIONS_TABLE_CREATE_QUERY = "CREATE TABLE road_statuses_options (id INTEGER PRIMARY KEY ASC, "
            + "road_status_id INGEGER, name TEXT,options_id TEXT, option_required INTEGER, "
            + "FOREIGN KEY(road_status_id) REFERENCES road_statuses(id));";

    private static final String ROAD_STATUS_OPTION_TABLE_CREATE_QUERY = "CREATE TABLE road_statuses_option (id INTEGER PRIMARY KEY ASC, "
            + "options_id INTEGER, option_id TEXT, name TEXT, is_default INTEGER, comment_required INTEGER, "
            + "FOREIGN KEY(options_id) REFERENCES road_statuses_options(id));";

    private static final String ROAD_STATUSES_CHECKBOX_TABLE_CREATE_QUERY = "CREATE TABLE road_statuses_checkbox (id "
            + "INTEGER PRIMARY KEY ASC, road_status_id INTEGER, checkbox_id TEXT, name TEXT, default_value INTEGER, "
            + "FOREIGN KEY(road_status_id) REFERENCES road_statuses(id));";

    private static final String ROAD_STATUSES_COMMENTS_TABLE_CREATE_QUERY = "CREATE TABLE road_statuses_comment (id "
            + "INTEGER PRIMARY KEY ASC, road_status_id INTEGER, comment_id TEXT, name TEXT, "
            + "comment_required INTEGER, " + "FOREIGN KEY(road_status_id) REFERENCES road_statuses(id));";

    /**
     * Already includes status_list_id, which older files receive through the version 4 ALTER.
     * onCreate therefore must not run that ALTER, because adding a column that already exists
     * fails.
     */
    private static final String CURRENT_ROAD_STATUS_TABLE_CREATE_QUERY = "CREATE TABLE current_road_status (id INTEGER PRIMARY KEY ASC, "
            + "current_road_status_id INTEGER, previous_road_status_id INTEGER, is_waiting_for_approval INTEGER, last_operator_comment TEXT, "
            + "user_readable_path TEXT, status_list_id TEXT, " + "FOREIGN KEY(current_road_status_id) REFERENCES status_name(id), "
            + "FOREIGN KEY(previous_road_status_id) REFERENCES status_name(id) );";

    /**
     * IF NOT EXISTS lets the same statement serve onCreate and the version 2 upgrade step.
     */
    private static final String CHAT_MESSAGES_TABLE_CREATE_QUERY = "CREATE TABLE IF NOT EXISTS chat_messages (id INTEGER PRIMARY KEY ASC,"
            + " message_from TEXT, message_to TEXT, message_body TEXT, timestamp  INTEGER NOT NULL );";

    /**
     * Both indexes use NOCASE collation, so case-insensitive lookups on message_from or message_to
     * can use them. They have no IF NOT EXISTS, so each may run only once per file.
     */
    private static final String CHAT_MESSAGES_MESSAGE_FROM_CREATE_INDEX_QUERY = "CREATE INDEX chat_messages_message_from ON "
            + "chat_messages ( message_from collate nocase);";

    private static final String CHAT_MESSAGES_MESSAGE_TO_CREATE_INDEX_QUERY = "CREATE INDEX chat_messages_message_to ON "
            + "chat_messages ( message_to collate nocase);";

    /**
     * Like the signature table below, this is created with IF NOT EXISTS and shared by onCreate
     * and the version 5 step.
     */
    private static final String ROAD_STATUS_IMAGE_TABLE_CREATE_QUERY = "CREATE TABLE IF NOT EXISTS road_statuses_image (id INTEGER PRIMARY KEY ASC, "
            + "road_status_id INTEGER, image_id TEXT, name TEXT, width INTEGER, " + "height INTEGER, required INTEGER, "
            + "FOREIGN KEY(road_status_id) REFERENCES road_statuses_options(id));";

    private static final String ROAD_STATUS_SIGNATURE_TABLE_CREATE_QUERY = "CREATE TABLE IF NOT EXISTS road_statuses_signature (id INTEGER "
            + "PRIMARY KEY ASC," + " road_status_id INTEGER, signature_id TEXT, name TEXT, width INTEGER, height INTEGER, required INTEGER, "
            + "FOREIGN KEY(road_status_id) REFERENCES road_statuses_options(id));";

    /**
     * Used only by onUpgrade; onCreate gets status_list_id from the CREATE statement.
     */
    private static final String CURRENT_ROAD_STATUS_TABLE_ALTER_ADD_STATUS_LIST_ID_QUERY = "ALTER TABLE current_road_status ADD status_list_id TEXT;";

    /**
     * From here on, each ALTER runs both in onCreate, after its CREATE, and in onUpgrade. New and
     * upgraded files therefore end with the appended columns in the same order.
     */
    private static final String CURRENT_ROAD_STATUS_TABLE_ALTER_ADD_ORDER_COLUMN_QUERY = "ALTER TABLE current_road_status ADD order_id INTEGER;";

    /**
     * is_for_order is added to all seven road status tables. No default is given, so rows that
     * exist before the ALTER read NULL in it.
     */
    private static final String ROAD_STATUSES_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY = "ALTER TABLE road_statuses ADD is_for_order INTEGER; ";

    private static final String ROAD_STATUSES_OPTION_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY = "ALTER TABLE road_statuses_option ADD is_for_order INTEGER; ";

    private static final String ROAD_STATUSES_OPTIONS_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY = "ALTER TABLE road_statuses_options ADD is_for_order INTEGER; ";

    private static final String ROAD_STATUSES_COMMENT_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY = "ALTER TABLE road_statuses_comment ADD is_for_order INTEGER; ";

    private static final String ROAD_STATUSES_CHECKBOX_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY = "ALTER TABLE road_statuses_checkbox ADD is_for_order INTEGER; ";

    private static final String ROAD_STATUSES_IMAGE_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY = "ALTER TABLE road_statuses_image ADD is_for_order INTEGER; ";

    private static final String ROAD_STATUSES_SIGNATURE_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY = "ALTER TABLE road_statuses_signature ADD is_for_order INTEGER; ";

    /**
     * queued_file starts without filename. That column comes from a separate ALTER, which both
     * onCreate and the version 8 step run.
     */
    private static final String QUEUED_FILE_TABLE_CREATE_QUERY = "CREATE TABLE queued_file ( id INTEGER PRIMARY KEY ASC, path TEXT,"
            + " is_sending INTEGER  ); ";

    private static final String QUEUED_FILE_TABLE_ALTER_ADD_FILE_NAME = "ALTER TABLE queued_file ADD filename TEXT; ";

    /**
     * Instance logger named after the runtime class. Because each statement is logged before it
     * runs, after a failure the last debug line shows the failing SQL.
     */
    private final Logger log = Logger.getLogger(getClass());

    /**
     * Nothing is opened here. SQLiteOpenHelper calls onCreate or onUpgrade lazily, when the
     * database is first opened for reading or writing.
     */
    public DorderoDbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper runs this inside one transaction and records the version only if it
     * returns, so an exception from any execSQL leaves no partial schema. All CREATEs come before
     * the ALTERs because each ALTER needs its table to exist.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        log.debug(ORDERS_TABLE_CREATE_QUERY);
        db.execSQL(ORDERS_TABLE_CREATE_QUERY);

        log.debug(LOADS_TABLE_CREATE_QUERY);
        db.execSQL(LOADS_TABLE_CREATE_QUERY);

        log.debug(CARGOS_TABLE_CREATE_QUERY);
        db.execSQL(CARGOS_TABLE_CREATE_QUERY);

        log.debug(ORDER_COMMENTS_TABLE_CREATE_QUERY);
        db.execSQL(ORDER_COMMENTS_TABLE_CREATE_QUERY);

        log.debug(RECIEVED_MESSAGES_TABLE_CREATE_QUERY);
        db.execSQL(RECIEVED_MESSAGES_TABLE_CREATE_QUERY);

        log.debug(QUEUED_MESSAGES_TABLE_CREATE_QUERY);
        db.execSQL(QUEUED_MESSAGES_TABLE_CREATE_QUERY);

        log.debug(ROAD_STATUSES_TABLE_CREATE_QUERY);
        db.execSQL(ROAD_STATUSES_TABLE_CREATE_QUERY);

        log.debug(ROAD_STATUS_OPTIONS_TABLE_CREATE_QUERY);
        db.execSQL(ROAD_STATUS_OPTIONS_TABLE_CREATE_QUERY);

        log.debug(ROAD_STATUS_OPTION_TABLE_CREATE_QUERY);
        db.execSQL(ROAD_STATUS_OPTION_TABLE_CREATE_QUERY);

        log.debug(ROAD_STATUSES_CHECKBOX_TABLE_CREATE_QUERY);
        db.execSQL(ROAD_STATUSES_CHECKBOX_TABLE_CREATE_QUERY);

        log.debug(ROAD_STATUSES_COMMENTS_TABLE_CREATE_QUERY);
        db.execSQL(ROAD_STATUSES_COMMENTS_TABLE_CREATE_QUERY);

        log.debug(CURRENT_ROAD_STATUS_TABLE_CREATE_QUERY);
        db.execSQL(CURRENT_ROAD_STATUS_TABLE_CREATE_QUERY);

        log.debug(CHAT_MESSAGES_TABLE_CREATE_QUERY);
        db.execSQL(CHAT_MESSAGES_TABLE_CREATE_QUERY);

        // The indexes must follow the chat_messages CREATE they refer to.
        log.debug(CHAT_MESSAGES_MESSAGE_FROM_CREATE_INDEX_QUERY);
        db.execSQL(CHAT_MESSAGES_MESSAGE_FROM_CREATE_INDEX_QUERY);
        log.debug(CHAT_MESSAGES_MESSAGE_TO_CREATE_INDEX_QUERY);
        db.execSQL(CHAT_MESSAGES_MESSAGE_TO_CREATE_INDEX_QUERY);

        log.debug(ROAD_STATUS_IMAGE_TABLE_CREATE_QUERY);
        db.execSQL(ROAD_STATUS_IMAGE_TABLE_CREATE_QUERY);

        log.debug(ROAD_STATUS_SIGNATURE_TABLE_CREATE_QUERY);
        db.execSQL(ROAD_STATUS_SIGNATURE_TABLE_CREATE_QUERY);

        // These ALTERs repeat the version 6 to 8 upgrade steps in the same order.
        // current_road_status gets order_id here, but not status_list_id.
        log.debug(CURRENT_ROAD_STATUS_TABLE_ALTER_ADD_ORDER_COLUMN_QUERY);
        db.execSQL(CURRENT_ROAD_STATUS_TABLE_ALTER_ADD_ORDER_COLUMN_QUERY);

        log.debug(ROAD_STATUSES_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);
        db.execSQL(ROAD_STATUSES_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);

        log.debug(ROAD_STATUSES_OPTION_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);
        db.execSQL(ROAD_STATUSES_OPTION_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);

        log.debug(ROAD_STATUSES_OPTIONS_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);
        db.execSQL(ROAD_STATUSES_OPTIONS_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);

        log.debug(ROAD_STATUSES_COMMENT_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);
        db.execSQL(ROAD_STATUSES_COMMENT_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);

        log.debug(ROAD_STATUSES_CHECKBOX_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);
        db.execSQL(ROAD_STATUSES_CHECKBOX_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);

        log.debug(ROAD_STATUSES_IMAGE_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);
        db.execSQL(ROAD_STATUSES_IMAGE_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);

        log.debug(ROAD_STATUSES_SIGNATURE_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);
        db.execSQL(ROAD_STATUSES_SIGNATURE_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);

        // queued_file is created before its filename ALTER, matching the version 7 then version 8
        // order in onUpgrade.
        log.debug(QUEUED_FILE_TABLE_CREATE_QUERY);
        db.execSQL(QUEUED_FILE_TABLE_CREATE_QUERY);

        log.debug(QUEUED_FILE_TABLE_ALTER_ADD_FILE_NAME);
        db.execSQL(QUEUED_FILE_TABLE_ALTER_ADD_FILE_NAME);

        log.debug("DorderoDbOpenHelper: created database");
    }

    /**
     * Called when the stored version is lower than DATABASE_VERSION, with newVersion equal to it.
     * The blocks are separate ifs, not else-ifs, so every step above oldVersion runs in ascending
     * order. From version 5, the blocks for 6, 7 and 8 run; from version 1, all seven run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logged at warn, unlike the per-statement debug lines, so an upgrade stays visible when
        // debug output is off.
        log.warn("DorderoDbOpenHelper: upgrade database from " + oldVersion + " to " + newVersion);
        // Files from version 1 lack chat_messages; its indexes are added by the next block.
        if(oldVersion < 2) {
            log.debug(CHAT_MESSAGES_TABLE_CREATE_QUERY);
            db.execSQL(CHAT_MESSAGES_TABLE_CREATE_QUERY);
        }

        // Also runs for files given the table just above, so the indexes are created once whether
        // the start version is 1 or 2.
        if(oldVersion < 3) {
            log.debug(CHAT_MESSAGES_MESSAGE_FROM_CREATE_INDEX_QUERY);
            db.execSQL(CHAT_MESSAGES_MESSAGE_FROM_CREATE_INDEX_QUERY);
            log.debug(CHAT_MESSAGES_MESSAGE_TO_CREATE_INDEX_QUERY);
            db.execSQL(CHAT_MESSAGES_MESSAGE_TO_CREATE_INDEX_QUERY);
        }

        // Adds status_list_id to current_road_status tables created before the column was part of
        // the CREATE statement.
        if(oldVersion < 4) {
            log.debug(CURRENT_ROAD_STATUS_TABLE_ALTER_ADD_STATUS_LIST_ID_QUERY);
            db.execSQL(CURRENT_ROAD_STATUS_TABLE_ALTER_ADD_STATUS_LIST_ID_QUERY);
        }

        // The image and signature tables must exist before the version 6 block adds is_for_order
        // to them. Because the ifs run in order, a file at version 4 gets both.
        if(oldVersion < 5) {
            log.debug(ROAD_STATUS_IMAGE_TABLE_CREATE_QUERY);
            db.execSQL(ROAD_STATUS_IMAGE_TABLE_CREATE_QUERY);

            log.debug(ROAD_STATUS_SIGNATURE_TABLE_CREATE_QUERY);
            db.execSQL(ROAD_STATUS_SIGNATURE_TABLE_CREATE_QUERY);
        }

        // Adds order_id to current_road_status and is_for_order to all seven road status tables,
        // the same ALTERs that onCreate runs.
        if (oldVersion < 6) {
            log.debug(CURRENT_ROAD_STATUS_TABLE_ALTER_ADD_ORDER_COLUMN_QUERY);
            db.execSQL(CURRENT_ROAD_STATUS_TABLE_ALTER_ADD_ORDER_COLUMN_QUERY);

            log.debug(ROAD_STATUSES_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);
            db.execSQL(ROAD_STATUSES_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);

            log.debug(ROAD_STATUSES_OPTION_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);
            db.execSQL(ROAD_STATUSES_OPTION_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);

            log.debug(ROAD_STATUSES_OPTIONS_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);
            db.execSQL(ROAD_STATUSES_OPTIONS_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);

            log.debug(ROAD_STATUSES_COMMENT_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);
            db.execSQL(ROAD_STATUSES_COMMENT_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);

            log.debug(ROAD_STATUSES_CHECKBOX_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);
            db.execSQL(ROAD_STATUSES_CHECKBOX_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);

            log.debug(ROAD_STATUSES_IMAGE_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);
            db.execSQL(ROAD_STATUSES_IMAGE_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);

            log.debug(ROAD_STATUSES_SIGNATURE_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);
            db.execSQL(ROAD_STATUSES_SIGNATURE_TABLE_ALTER_ADD_IS_FOR_ORDERS_QUERY);
        }

        // Creates queued_file without filename. The next block adds that column, so every file
        // below 7 passes through both.
        if (oldVersion < 7) {
            log.debug(QUEUED_FILE_TABLE_CREATE_QUERY);
            db.execSQL(QUEUED_FILE_TABLE_CREATE_QUERY);
        }

        // Last step: a file already at version 7 runs only this ALTER to reach the version 8
        // layout.
        if (oldVersion < 8) {
            log.debug(QUEUED_FILE_TABLE_ALTER_ADD_FILE_NAME);
            db.execSQL(QUEUED_FILE_TABLE_ALTER_ADD_FILE_NAME);
        }
    }
}
