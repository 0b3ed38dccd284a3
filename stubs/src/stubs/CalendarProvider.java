// Stand-in for the phone's system calendar provider, which Robolectric lacks: see README.md.
// The start and the tests register it for CalendarContract.AUTHORITY, as the phone has it.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Calendars and Events inserted by their content URIs; Calendars queried as a table, and
 * Instances.CONTENT_URI/begin/end as the events that overlap that span with their calendar's
 * columns. Events don't repeat here: an event is one instance.
 */
public class CalendarProvider extends ContentProvider {
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, name TEXT, account_name TEXT,"
                        + " account_type TEXT, calendar_displayName TEXT, visible INTEGER DEFAULT 1,"
                        + " calendar_color INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                        + " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        String first = uri.getPathSegments().get(0);
        if (first.equals("calendars")) return "Calendars";
        if (first.equals("events")) return "Events";
        throw new IllegalArgumentException("unknown uri " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insertOrThrow(table(uri), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String from;
        List<String> args = new ArrayList<>();
        // Only the columns listed below exist for instances, so a projection naming any other
        // Instances column fails here.
        if (segments.get(0).equals("instances")) {
            // instances/when/<begin>/<end>
            from = "(SELECT Events._id AS _id, Events._id AS event_id, dtstart AS begin, dtend AS end, title,"
                    + " eventLocation, allDay, calendar_id, calendar_displayName, calendar_color"
                    + " FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id"
                    + " WHERE dtstart <= ? AND dtend >= ?)";
            args.add(segments.get(3));
            args.add(segments.get(2));
        } else {
            from = table(uri);
        }
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));

        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM " + from
                + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection)
                + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
        return mHelper.getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    /**
     * Rows go at once here; the phone's provider, for a caller that is not a sync adapter, only
     * marks an event deleted until its sync adapter removes it.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    /**
     * Every URI gets null here, while the phone's calendar provider reports a MIME type for each
     * of its URIs.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
