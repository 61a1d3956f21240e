/*
 * Keeps an offline SQLite cache of events, their attendees and check-ins for this app. As a
 * SQLiteOpenHelper it creates the three tables on first open and, when DATABASE_VERSION grows,
 * drops and recreates them, losing every cached row. Write methods turn a model into ContentValues
 * and insert it, or update the row that already has that id. Read methods run a query and map each
 * cursor row back into a model with a matching cursorTo helper. Every call fetches the helper's
 * readable or writable database, and closeDatabase closes that shared connection.
 */
package br.com.bradarex.checkin.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import br.com.bradarex.checkin.models.Attendee;
import br.com.bradarex.checkin.models.Checkin;
import br.com.bradarex.checkin.models.Event;

import java.util.ArrayList;
import java.util.List;

public class DatabaseWrapper extends SQLiteOpenHelper {

    // --------------------------- DEFAULT INFORMATION --------------------------- //

    private static final String DATABASE_WRAPPER_TAG = "DatabaseWrapper";

    /**
     * The file name under the app's database directory; changing it starts a new, empty cache
     * instead of reading the old one.
     */
    private static final String DATABASE_NAME = "CheckinBradarexOfflineCache.db";
    /**
     * Raising this makes the next open call onUpgrade, which deletes all cached events, attendees
     * and check-ins before recreating the tables.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String COMMA_SEP = ", ";

    // --------------------------- EVENT TABLE INFORMATION --------------------------- //

    private static final String EVENT_TABLE_NAME = "event";
    /**
     * Log tag only, used for event read and write messages; it names no table.
     */
    private static final String EVENT_TAG = "EventORM";

    private static final String EVENT_COLUMN_ID = "id";
    /**
     * INTEGER PRIMARY KEY makes id the SQLite row id, so the id supplied by the model becomes the
     * row id and the insert result logs it back.
     */
    private static final String EVENT_COLUMN_ID_TYPE = "INTEGER PRIMARY KEY";

    private static final String EVENT_COLUMN_TITLE = "title";
    private static final String EVENT_COLUMN_TITLE_TYPE = "TEXT";

    private static final String EVENT_COLUMN_START_AT = "start_at";
    private static final String EVENT_COLUMN_START_AT_TYPE = "TEXT";

    /**
     * Built by concatenation into CREATE TABLE event (id INTEGER PRIMARY KEY, title TEXT, start_at
     * TEXT).
     */
    public static final String EVENT_SQL_CREATE_TABLE =
            "CREATE TABLE " + EVENT_TABLE_NAME + " (" +
                    EVENT_COLUMN_ID + " " + EVENT_COLUMN_ID_TYPE + COMMA_SEP +
                    EVENT_COLUMN_TITLE + " " + EVENT_COLUMN_TITLE_TYPE + COMMA_SEP +
                    EVENT_COLUMN_START_AT + " " + EVENT_COLUMN_START_AT_TYPE +
                    ")";

    public static final String EVENT_SQL_DROP_TABLE =
            "DROP TABLE IF EXISTS " + EVENT_TABLE_NAME;

    // --------------------------- ATTENDEE TABLE INFORMATION --------------------------- //

    private static final String ATTENDEE_TABLE_NAME = "attendee";
    private static final String ATTENDEE_TAG = "AttendeeORM";

    private static final String ATTENDEE_COLUMN_ID = "id";
    private static final String ATTENDEE_COLUMN_ID_TYPE = "INTEGER PRIMARY KEY";

    private static final String ATTENDEE_COLUMN_NAME = "name";
    private static final String ATTENDEE_COLUMN_NAME_TYPE = "TEXT";

    private static final String ATTENDEE_COLUMN_CODE = "code";
    private static final String ATTENDEE_COLUMN_CODE_TYPE = "TEXT";

    private static final String ATTENDEE_COLUMN_TICKET_TYPE = "ticket_type";
    private static final String ATTENDEE_COLUMN_TICKET_TYPE_TYPE = "TEXT";

    private static final String ATTENDEE_COLUMN_CHECKED_AT = "checked_at";
    private static final String ATTENDEE_COLUMN_CHECKED_AT_TYPE = "TEXT";

    private static final String ATTENDEE_COLUMN_EMAIL = "email";
    private static final String ATTENDEE_COLUMN_EMAIL_TYPE = "TEXT";

    private static final String ATTENDEE_COLUMN_EVENT_ID = "event_id";
    /**
     * This type string carries a table-level FOREIGN KEY clause after the column type; SQLite
     * requires table constraints after all column definitions, so event_id must stay the last
     * column in the CREATE statement below.
     */
    private static final String ATTENDEE_COLUMN_EVENT_ID_TYPE =
            "INTEGER, FOREIGN KEY(event_id) REFERENCES event(id)";

    public static final String ATTENDEE_SQL_CREATE_TABLE =
            "CREATE TABLE " + ATTENDEE_TABLE_NAME + " (" +
                    ATTENDEE_COLUMN_ID + " " + ATTENDEE_COLUMN_ID_TYPE + COMMA_SEP +
                    ATTENDEE_COLUMN_NAME + " " + ATTENDEE_COLUMN_NAME_TYPE + COMMA_SEP +
                    ATTENDEE_COLUMN_CODE + " " + ATTENDEE_COLUMN_CODE_TYPE + COMMA_SEP +
                    ATTENDEE_COLUMN_TICKET_TYPE + " " + ATTENDEE_COLUMN_TICKET_TYPE_TYPE + COMMA_SEP +
                    ATTENDEE_COLUMN_CHECKED_AT + " " + ATTENDEE_COLUMN_CHECKED_AT_TYPE + COMMA_SEP +
                    ATTENDEE_COLUMN_EMAIL + " " + ATTENDEE_COLUMN_EMAIL_TYPE + COMMA_SEP +
                    ATTENDEE_COLUMN_EVENT_ID + " " + ATTENDEE_COLUMN_EVENT_ID_TYPE +
                    ")";

    public static final String ATTENDEE_SQL_DROP_TABLE =
            "DROP TABLE IF EXISTS " + ATTENDEE_TABLE_NAME;

    // --------------------------- CHECKIN TABLE INFORMATION --------------------------- //

    private static final String CHECKIN_TABLE_NAME = "checkin";
    private static final String CHECKIN_TAG = "CheckinORM";

    private static final String CHECKIN_COLUMN_ID = "id";
    private static final String CHECKIN_COLUMN_ID_TYPE = "INTEGER PRIMARY KEY";

    private static final String CHECKIN_COLUMN_CHECKED_AT = "checked_at";
    private static final String CHECKIN_COLUMN_CHECKED_AT_TYPE = "TEXT";

    private static final String CHECKIN_COLUMN_EVENT_ID = "event_id";
    private static final String CHECKIN_COLUMN_EVENT_ID_TYPE = "INTEGER";

    /**
     * Has no foreign key clause, so a check-in row may name an event_id with no row in the event
     * table.
     */
    public static final String CHECKIN_SQL_CREATE_TABLE =
            "CREATE TABLE " + CHECKIN_TABLE_NAME + " (" +
                    CHECKIN_COLUMN_ID + " " + CHECKIN_COLUMN_ID_TYPE + COMMA_SEP +
                    CHECKIN_COLUMN_EVENT_ID + " " + CHECKIN_COLUMN_EVENT_ID_TYPE + COMMA_SEP +
                    CHECKIN_COLUMN_CHECKED_AT + " " + CHECKIN_COLUMN_CHECKED_AT_TYPE +
                    ")";

    public static final String CHECKIN_SQL_DROP_TABLE =
            "DROP TABLE IF EXISTS " + CHECKIN_TABLE_NAME;

    // --------------------------- DATABASE HELPER INFORMATION --------------------------- //

    public DatabaseWrapper(Context context) {
        // The null cursor factory makes SQLite return its default cursor type for every query.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(DATABASE_WRAPPER_TAG, "Creating database [" + DATABASE_NAME + " v." + DATABASE_VERSION + "]...");
        // Event is created first, before the attendee table that refers to it in its foreign key
        // clause.
        db.execSQL(EVENT_SQL_CREATE_TABLE);
        db.execSQL(ATTENDEE_SQL_CREATE_TABLE);
        db.execSQL(CHECKIN_SQL_CREATE_TABLE);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(DATABASE_WRAPPER_TAG, "Upgrading database [" + DATABASE_NAME + " v." + oldVersion + "] to " +
                "[" + DATABASE_NAME + " v." + newVersion + "]...");
        // No migration is done: any version change drops and recreates, whatever oldVersion and
        // newVersion are.
        recreateDatabase(db);
    }


    /**
     * Each DROP uses IF EXISTS, so this also works when some tables are missing; onCreate then
     * rebuilds all three empty.
     */
    public void recreateDatabase(SQLiteDatabase db) {
        db.execSQL(EVENT_SQL_DROP_TABLE);
        db.execSQL(ATTENDEE_SQL_DROP_TABLE);
        db.execSQL(CHECKIN_SQL_DROP_TABLE);
        onCreate(db);
    }


    public void closeDatabase() {
        // getReadableDatabase opens the connection if it is not already open, so this call can
        // open a database only to close it.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    // --------------------------- INSERT EVENT --------------------------- //

    public void insertEvent(Context context, Event event) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = eventToContentValues(event);

        // The "null" column hack only applies to empty values, which never happens here because id
        // is always put. An id already stored has its row replaced, so the cache takes the new
        // title and start time.
        long eventId = db.insertWithOnConflict(EVENT_TABLE_NAME, "null", values, SQLiteDatabase.CONFLICT_REPLACE);

        Log.i(EVENT_TAG, "Inserted new Event with ID: " + eventId);
    }

    /**
     * Static because it reads only the model and column constants; the id is always put, which
     * lets insertEvent's replace find an existing row.
     */
    private static ContentValues eventToContentValues(Event event) {
        ContentValues values = new ContentValues();
        values.put(EVENT_COLUMN_ID, event.id);
        values.put(EVENT_COLUMN_TITLE, event.title);
        values.put(EVENT_COLUMN_START_AT, event.startAt);
        return values;
    }

    // --------------------------- GET EVENTS --------------------------- //

    public List<Event> getEvents(Context context) {
        // The query has no ORDER BY, so the event order is whatever SQLite returns and callers
        // must not rely on it.
        SQLiteDatabase db = this.getReadableDatabase();

        String getEventsQuery = "SELECT * FROM " + EVENT_TABLE_NAME;
        Cursor cursor = db.rawQuery(getEventsQuery, null);
        Log.i(EVENT_TAG, "Loaded " + cursor.getCount() + " Events...");

        List<Event> eventList = new ArrayList<>();
        // An empty table skips the loop and returns an empty list, never null; the cursor is
        // closed on both paths.
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                Event event = cursorToEvent(cursor);
                eventList.add(event);
                cursor.moveToNext();
            }
            Log.i(EVENT_TAG, "Events loaded successfully.");
        }
        cursor.close();

        return eventList;
    }

    /**
     * Columns are found by name, which works because the query is SELECT * on the event table.
     */
    private Event cursorToEvent(Cursor cursor) {

        Event event = new Event();

        event.id = cursor.getInt(cursor.getColumnIndex(EVENT_COLUMN_ID));
        event.title = cursor.getString(cursor.getColumnIndex(EVENT_COLUMN_TITLE));
        event.startAt = cursor.getString(cursor.getColumnIndex(EVENT_COLUMN_START_AT));

        return event;
    }

    // --------------------------- INSERT UPDATE ATTENDEE WITH EVENTID --------------------------- //

    public void insertOrUpdateAttendeeWithEventId(Context context, Attendee attendee, Integer eventId) {

        SQLiteDatabase db = this.getWritableDatabase();
        boolean alreadyExistsAttendee;

        // Only the row count of this query is used, to choose between update and insert below.
        String checkIfExistsQuery = "SELECT * FROM " + ATTENDEE_TABLE_NAME +
                " WHERE id=" + attendee.id;
        Cursor checkIfExistsCursor = db.rawQuery(checkIfExistsQuery, null);

        if (checkIfExistsCursor.getCount() > 0) {
            alreadyExistsAttendee = true;
        } else {
            alreadyExistsAttendee = false;
        }

        checkIfExistsCursor.close();

        if (alreadyExistsAttendee) {
            // The update rewrites every column, event_id included, so an existing attendee ends up
            // linked to the eventId passed here.
            updateAttendeeWithEventId(context, attendee, eventId);
        } else {
            insertAttendeeWithEventId(context, attendee, eventId);
        }
    }

    public void insertAttendeeWithEventId(Context context, Attendee attendee, Integer eventId) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = attendeeToContentValuesWithEventId(attendee, eventId);

        // Plain insert with no conflict rule; if the id already exists SQLite rejects it and the
        // result is -1, which is why callers that may see known ids go through
        // insertOrUpdateAttendeeWithEventId.
        long attendeeId = db.insert(ATTENDEE_TABLE_NAME, "null", values);

        Log.i(ATTENDEE_TAG, "Inserted new Attendee with ID: " + attendeeId);
    }

    public void updateAttendeeWithEventId(Context context, Attendee attendee, Integer eventId) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = attendeeToContentValuesWithEventId(attendee, eventId);

        // The id is bound as a whereArgs string, and the returned count is 0 when no row matches.
        int rowCount = db.update(ATTENDEE_TABLE_NAME, values, "id=?", new String[]{String.valueOf(attendee.id)});
        Log.i(ATTENDEE_TAG, "Updated rows: " + rowCount);
    }

    /**
     * A null eventId is stored as SQL NULL in event_id, which no event_id query in this class can
     * match.
     */
    private ContentValues attendeeToContentValuesWithEventId(Attendee attendee, Integer eventId) {
        ContentValues values = new ContentValues();
        values.put(ATTENDEE_COLUMN_ID, attendee.id);
        values.put(ATTENDEE_COLUMN_NAME, attendee.name);
        values.put(ATTENDEE_COLUMN_CODE, attendee.code);
        values.put(ATTENDEE_COLUMN_TICKET_TYPE, attendee.ticketType);
        values.put(ATTENDEE_COLUMN_CHECKED_AT, attendee.checkedAt);
        values.put(ATTENDEE_COLUMN_EMAIL, attendee.email);
        values.put(ATTENDEE_COLUMN_EVENT_ID, eventId);
        return values;
    }

    // --------------------------- GET ATTENDEES WITH EVENTID --------------------------- //

    public List<Attendee> getAttendeesWithEventId(Context context, Integer eventId) {
        SQLiteDatabase db = this.getReadableDatabase();

        // eventId is concatenated into the SQL. A null eventId gives "event_id=null", which is
        // never true, so the list comes back empty. ORDER BY name uses the LOCALIZED collation, so
        // "Ângela" and "beatriz" sort with their letters, as the adapter's sections need.
        String getAttendeesToEventIdQuery = "SELECT * FROM " + ATTENDEE_TABLE_NAME +
                " WHERE " + ATTENDEE_COLUMN_EVENT_ID + "=" + eventId + " ORDER BY " + ATTENDEE_COLUMN_NAME + " COLLATE LOCALIZED";
        Cursor cursor = db.rawQuery(getAttendeesToEventIdQuery, null);
        Log.i(ATTENDEE_TAG, "Loaded " + cursor.getCount() + " Attendees...");

        List<Attendee> attendeeList = new ArrayList<>();
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                Attendee attendee = cursorToAttendee(cursor);
                attendeeList.add(attendee);
                cursor.moveToNext();
            }
            Log.i(ATTENDEE_TAG, "Attendees loaded successfully.");
        }
        cursor.close();

        return attendeeList;
    }

    private Attendee cursorToAttendee(Cursor cursor) {

        Attendee attendee = new Attendee();

        // The stored event_id is not copied back into the Attendee, so the caller must already
        // know which event the list belongs to.
        attendee.id = cursor.getInt(cursor.getColumnIndex(ATTENDEE_COLUMN_ID));
        attendee.name = cursor.getString(cursor.getColumnIndex(ATTENDEE_COLUMN_NAME));
        attendee.code = cursor.getString(cursor.getColumnIndex(ATTENDEE_COLUMN_CODE));
        attendee.ticketType = cursor.getString(cursor.getColumnIndex(ATTENDEE_COLUMN_TICKET_TYPE));
        attendee.checkedAt = cursor.getString(cursor.getColumnIndex(ATTENDEE_COLUMN_CHECKED_AT));
        attendee.email = cursor.getString(cursor.getColumnIndex(ATTENDEE_COLUMN_EMAIL));

        return attendee;
    }

    // --------------------------- INSERT OR UPDATE CHECKIN --------------------------- //

    public void insertOrUpdateCheckin(Context context, Checkin checkin) {

        SQLiteDatabase db = this.getWritableDatabase();

        boolean alreadyExistsCheckin;

        // The id is bound as a parameter here, unlike the attendee lookup, which splices it into
        // the SQL text.
        String checkIfExistsQuery = "SELECT * FROM " + CHECKIN_TABLE_NAME +
                " WHERE " + CHECKIN_COLUMN_ID + "=?";
        Cursor checkIfExistsCursor = db.rawQuery(checkIfExistsQuery, new String[]{String.valueOf(checkin.id)});

        if (checkIfExistsCursor.getCount() > 0) {
            alreadyExistsCheckin = true;
        } else {
            alreadyExistsCheckin = false;
        }

        checkIfExistsCursor.close();

        // The values are built once and used by either branch, so both insert and update write the
        // same id, event_id and checked_at.
        ContentValues values = checkinToContentValues(checkin);

        if (alreadyExistsCheckin) {
            int rowCount = db.update(CHECKIN_TABLE_NAME, values, CHECKIN_COLUMN_ID + "=?",
                    new String[]{String.valueOf(checkin.id)});
            Log.i(CHECKIN_TAG ,"Updated rows: " + rowCount);
        } else {
            long checkinId = db.insert(CHECKIN_TABLE_NAME , "null", values);
            Log.i(CHECKIN_TAG, "Inserted new Checkin with ID: " + checkinId);
        }
    }

    private static ContentValues checkinToContentValues(Checkin checkin) {
        ContentValues values = new ContentValues();
        values.put(CHECKIN_COLUMN_ID, checkin.id);
        values.put(CHECKIN_COLUMN_EVENT_ID, checkin.eventId);
        values.put(CHECKIN_COLUMN_CHECKED_AT, checkin.checkedAt);
        return values;
    }

    // --------------------------- GET CHECKINS --------------------------- //

    public List<Checkin> getCheckins(Context context) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Returns check-ins for every event with no filter or ordering.
        String getCheckinsQuery = "SELECT * FROM " + CHECKIN_TABLE_NAME;
        Cursor cursor = db.rawQuery(getCheckinsQuery, null);
        Log.i(CHECKIN_TAG, "Loaded " + cursor.getCount() + " Checkins...");

        List<Checkin> checkinList = new ArrayList<>();
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                Checkin checkin = cursorToCheckin(cursor);
                checkinList.add(checkin);
                cursor.moveToNext();
            }
            Log.i(CHECKIN_TAG, "Checkins loaded successfully.");
        }
        cursor.close();

        return checkinList;
    }

    // --------------------------- GET CHECKINS FROM EVENTID --------------------------- //

    public List<Checkin> getCheckinsFromEvent(Context context, Integer eventId) {
        SQLiteDatabase db = this.getReadableDatabase();

        // As with attendees, a null eventId yields event_id=null, which matches no row and returns
        // an empty list.
        String getCheckinsFromEventIdQuery = "SELECT * FROM " + CHECKIN_TABLE_NAME +
                " WHERE " + CHECKIN_COLUMN_EVENT_ID + "=" + eventId;
        Cursor cursor = db.rawQuery(getCheckinsFromEventIdQuery, null);
        Log.i(CHECKIN_TAG, "Loaded " + cursor.getCount() + " Checkins...");

        List<Checkin> checkinList = new ArrayList<>();
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                Checkin checkin = cursorToCheckin(cursor);
                checkinList.add(checkin);
                cursor.moveToNext();
            }
            Log.i(CHECKIN_TAG, "Checkins loaded successfully.");
        }
        cursor.close();

        return checkinList;
    }

    // --------------------------- REMOVE CHECKINS FROM EVENTID --------------------------- //

    public void removeCheckinsFromEvent(Context context, Integer eventId) {
        SQLiteDatabase db = this.getWritableDatabase();

        // The where clause is never null here, so this cannot delete the whole table; a null
        // eventId deletes nothing and logs 0.
        int rowCount = db.delete(CHECKIN_TABLE_NAME, CHECKIN_COLUMN_EVENT_ID + "=" + eventId, null);

        Log.i(CHECKIN_TAG, "Deleted rows: " + rowCount);
    }

    /**
     * Reads the same three columns checkinToContentValues writes, so a stored check-in maps back
     * to a model with equal fields.
     */
    private Checkin cursorToCheckin(Cursor cursor) {
        Checkin checkin = new Checkin();
        checkin.id = cursor.getInt(cursor.getColumnIndex(CHECKIN_COLUMN_ID));
        checkin.eventId = cursor.getInt(cursor.getColumnIndex(CHECKIN_COLUMN_EVENT_ID));
        checkin.checkedAt = cursor.getString(cursor.getColumnIndex(CHECKIN_COLUMN_CHECKED_AT));
        return checkin;
    }


}
