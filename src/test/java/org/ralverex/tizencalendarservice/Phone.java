package org.ralverex.tizencalendarservice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.CalendarProvider;

/** The phone of the start and the tests: its calendar provider (the stand-in), two calendars and events. */
public class Phone {
    static final long HOUR = 60L * 60L * 1000L;
    long today = CalendarService.getToday();
    long work;
    long home;

    /** A new process: the app's static state as at its start, the provider registered. */
    Phone() {
        MainActivity.serviceText = "";
        MainActivity.serviceActive = false;
        MainActivity.mCalendar = null;
        ProviderService.mConnectionHandler = null;
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        work = calendar("Work", 0xff1565c0);
        home = calendar("Home", 0xff2e7d32);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The user's answer to the permission request. */
    static void grant() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR);
    }

    long calendar(String name, int color) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@phone");
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        return Long.parseLong(insert(CalendarContract.Calendars.CONTENT_URI, values).getLastPathSegment());
    }

    void event(long calendar, String title, String location, long start, long end) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendar);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, end);
        insert(CalendarContract.Events.CONTENT_URI, values);
    }

    static Uri insert(Uri uri, ContentValues values) {
        return app().getContentResolver().insert(uri, values);
    }

    /** Runs the main looper until the condition holds: the app reads the calendar on threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The rows of the Calendar screen's list, once it is filled. */
    static String rows(MainActivity activity, int count) throws InterruptedException {
        ListView list = activity.findViewById(R.id.calendar_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < count; i++) rows.append(list.getAdapter().getItem(i)).append('\n');
        return rows.toString();
    }
}
