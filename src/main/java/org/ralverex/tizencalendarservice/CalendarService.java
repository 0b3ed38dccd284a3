/*
 * Reads event instances from the calendar provider and shapes them three ways: a JSON event list
 * and per-day badge counts for the watch, and ';'-separated lines for the phone's Calendar screen.
 * readEvents is the one query path for all three. It drops calendars the selector hides and moves
 * all-day times to local midnight. When the provider cannot be read it reports and returns null,
 * which getEvents and getEventBadges pass on as an empty string and getEventsPlain as null. The
 * static entry points work through the instance in MainActivity.mCalendar and do nothing while it
 * is unset. Status lines go to the Listener, and a sent event list also stamps its time into the
 * default shared preferences.
 */
package org.ralverex.tizencalendarservice;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import androidx.core.app.ActivityCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the upcoming events of the visible calendars from the phone's calendar provider, for the
 * Calendar screen and for the replies to the watch.
 */
public class CalendarService {
    /**
     * One day as 86,400,000 ms. Badges split the span into buckets of this fixed length counted
     * from start, and the plain list spans 120 of them.
     */
    static final long DAY_MS = 1000L * 60L * 60L * 24L;
    /**
     * Watch replies and plain lines give times as whole minutes, truncated by integer division by
     * this length.
     */
    static final long MINUTE_MS = 1000L * 60L;

    /**
     * Receives the status lines of report: a short prefix such as "calendar:" or "events:", with
     * '!' after it on a failure.
     */
    public interface Listener {
        void serviceText(String text);
    }

    /**
     * One instance as read: begin and end in ms, all-day ones already moved to local midnight,
     * strings never null, and color is the calendar's colour.
     */
    static class Event {
        long begin;
        long end;
        boolean allDay;
        String title;
        String location;
        String calendar;
        int color;
    }

    Context m_ctx;
    Listener m_listener;
    /**
     * Kept for init and showSelector; readEvents builds its own selector instead.
     */
    CalendarSelector m_selector;

    public CalendarService(Context ctx, Listener listener) {
        m_ctx = ctx;
        m_listener = listener;
        m_selector = new CalendarSelector(ctx);
    }

    /**
     * The instances that overlap [start, end) and begin before end, earliest first, of the
     * calendars that the selector lets through; null when the calendar cannot be read.
     */
    List<Event> readEvents(long start, long end, int maxEntries) {
        // A fresh selector reads the ticks saved since, whichever CalendarService saved them.
        CalendarSelector selector = new CalendarSelector(m_ctx);
        // The Instances URI takes the search range as two path segments, and the provider answers
        // with one row per instance in it, with repeating events expanded.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, start);
        ContentUris.appendId(builder, end);

        Cursor cur;
        try {
            // The index getters below rely on this column order: 0 begin, 1 end, 2 all-day, 3
            // title, 4 location, 5 calendar id, 6 calendar name, 7 colour. Sorting by begin is
            // what lets maxEntries keep the earliest instances.
            cur = m_ctx.getContentResolver().query(builder.build(),
                    new String[]{
                            CalendarContract.Instances.BEGIN,
                            CalendarContract.Instances.END,
                            CalendarContract.Instances.ALL_DAY,
                            CalendarContract.Instances.TITLE,
                            CalendarContract.Instances.EVENT_LOCATION,
                            CalendarContract.Instances.CALENDAR_ID,
                            CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
                            CalendarContract.Instances.CALENDAR_COLOR
                    },
                    null, null, CalendarContract.Instances.BEGIN + " ASC");
        } catch (Exception e) {
            // Any failure of the query, such as a SecurityException without the calendar
            // permission, is reported with its message and ends the read.
            report("calendar: !" + e.getMessage());
            return null;
        }
        // A null cursor means no provider answered for the URI.
        if (cur == null) {
            report("calendar: !no calendar provider");
            return null;
        }

        List<Event> events = new ArrayList<>();
        try {
            // A negative maxEntries means no limit. Only kept events count, so rows of hidden
            // calendars or rows past end do not use it up; with maxEntries 1 the loop stops after
            // the first kept row.
            while (cur.moveToNext() && (maxEntries < 0 || events.size() < maxEntries)) {
                if (!selector.isVisible(cur.getInt(5), true)) continue;

                Event event = new Event();
                event.allDay = cur.getInt(2) != 0;
                // The shift comes before the end check below, because it can move an all-day begin
                // across end.
                event.begin = local(cur.getLong(0), event.allDay);
                event.end = local(cur.getLong(1), event.allDay);
                // Keeps only instances that begin before end; ones that began before start but
                // overlap the span stay.
                if (event.begin >= end) continue;
                event.title = text(cur.getString(3));
                event.location = text(cur.getString(4));
                event.calendar = text(cur.getString(6));
                event.color = cur.getInt(7);
                events.add(event);
            }
        } finally {
            // Closing in finally frees the cursor even when a getter throws.
            cur.close();
        }
        return events;
    }

    /** All-day instances are given at UTC midnight: they move to local midnight. */
    static long local(long time, boolean allDay) {
        // getOffset gives the zone's offset at that instant, daylight saving included. In a zone
        // two hours ahead of UTC, 00:00 UTC minus 2 hours is 22:00 UTC the day before, which is
        // 00:00 local.
        return allDay ? time - TimeZone.getDefault().getOffset(time) : time;
    }

    static String text(String value) {
        // Null columns become empty strings, so the JSON fields and the plain() calls never see
        // null.
        return value == null ? "" : value;
    }

    /**
     * Without a listener the status line is dropped.
     */
    void report(String text) {
        if (m_listener != null) {
            m_listener.serviceText(text);
        }
    }

    /** The watch's reply: the events of [start, end), times as minutes from start. */
    public String getEvents(long start, long end, int maxEntries, boolean removeBackgroundColor) throws JSONException {
        List<Event> events = readEvents(start, end, maxEntries);
        // An unreadable calendar yields an empty string, not JSON; readEvents has already reported
        // why.
        if (events == null) {
            return "";
        }

        JSONArray list = new JSONArray();
        for (Event event : events) {
            JSONObject item = new JSONObject();
            // Minutes from start, truncated. An instance at start plus 2 hours gives 120, and one
            // that began before start gives a negative value.
            item.put("start", (event.begin - start) / MINUTE_MS);
            item.put("end", (event.end - start) / MINUTE_MS);
            item.put("allday", event.allDay);
            item.put("title", event.title);
            item.put("location", event.location);
            item.put("calendar", event.calendar);
            // The colour field is left out entirely, not sent empty.
            if (!removeBackgroundColor) {
                item.put("color", event.color);
            }
            list.put(item);
        }

        // The time is stamped only after a readable calendar, so a failed read keeps the last
        // upload time.
        PreferenceManager.getDefaultSharedPreferences(m_ctx).edit()
                .putLong("CalendarService_Uploaded", System.currentTimeMillis()).apply();
        report("events: " + events.size() + " sent");
        return new JSONObject().put("events", list).toString();
    }

    /** The watch's badges: for each day from start that holds events, its index and count. */
    public String getEventBadges(long start, long end, boolean removeBackgroundColor) throws JSONException {
        List<Event> events = readEvents(start, end, -1);
        if (events == null) {
            return "";
        }

        // Rounds the span up to whole days: exactly 7 days gives 7 buckets, 7 days plus 1 ms gives
        // 8, and an empty span gives none, so there are no badges.
        int days = (int) ((end - start + DAY_MS - 1) / DAY_MS);
        int[] counts = new int[days];
        int[] colors = new int[days];
        for (Event event : events) {
            // An event counts on each day of the span that it covers.
            long last = Math.max(event.begin, event.end - 1);
            // Starts at the event's day, clamped to 0 for one begun before start, and stops at the
            // last bucket or once a day starts after last. An event from day 2 plus 1 h to day 3
            // plus 1 h has last just before day 3 plus 1 h, so it counts on days 2 and 3.
            for (int day = (int) Math.max(0, (event.begin - start) / DAY_MS); day < days && start + day * DAY_MS <= last; day++) {
                // The day's colour is that of its first event in begin order, the order readEvents
                // sorts by.
                if (counts[day]++ == 0) {
                    colors[day] = event.color;
                }
            }
        }

        JSONArray list = new JSONArray();
        for (int day = 0; day < days; day++) {
            if (counts[day] > 0) {
                JSONObject item = new JSONObject().put("day", day).put("count", counts[day]);
                if (!removeBackgroundColor) {
                    item.put("color", colors[day]);
                }
                list.put(item);
            }
        }
        // The count is of days with a badge, not of events.
        report("eventbadges: " + list.length() + " days sent");
        return new JSONObject().put("badges", list).toString();
    }

    /** The start of today, local time. */
    public static long getToday() {
        // Uses the default zone and locale, so the result is local midnight; the plain lines and
        // the screen's dates count from it.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static String formatDate(long today, long offsetMs, boolean allDay) {
        // English month names whatever the device locale; all-day entries drop the time of day.
        SimpleDateFormat format = new SimpleDateFormat(allDay ? "d MMM yyyy" : "d MMM yyyy HH:mm", Locale.ENGLISH);
        // offsetMs counts from today as getToday returns it, so a plain line's minute value times
        // 60,000 gives the same instant.
        return format.format(today + offsetMs);
    }

    /**
     * The Calendar screen's lines for the span that Send uses: start and end as minutes from
     * today, "1" for all-day, title, location and calendar name, ';'-separated.
     */
    public static String getEventsPlain() {
        // Null until MainActivity sets the shared instance, and the screen then gets null.
        CalendarService service = MainActivity.mCalendar;
        if (service == null) {
            return null;
        }

        long today = getToday();
        // 120 days from local midnight, capped at 100 events.
        List<Event> events = service.readEvents(today, today + 120 * DAY_MS, 100);
        if (events == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for (Event event : events) {
            // A timed event leaves the all-day field empty, so an event from midnight plus 1 h to
            // plus 2 h with no location or calendar name reads "60;120;;Call;;".
            builder.append((event.begin - today) / MINUTE_MS).append(';')
                    .append((event.end - today) / MINUTE_MS).append(';')
                    .append(event.allDay ? "1" : "").append(';')
                    .append(plain(event.title)).append(';')
                    .append(plain(event.location)).append(';')
                    .append(plain(event.calendar)).append('\n');
        }
        return builder.toString();
    }

    static String plain(String value) {
        // Separators inside a field become spaces, so each line still splits into six fields:
        // "A;B" becomes "A B".
        return value.replaceAll("[;\n]", " ");
    }

    /** Run each time the Calendar screen opens: asks for the permission, else reads the calendars again. */
    public static void init() {
        CalendarService service = MainActivity.mCalendar;
        if (service == null) {
            return;
        }

        // Without the calendar permission only the request screen opens, and the selector is
        // refreshed on a later call once the permission is granted.
        if (ActivityCompat.checkSelfPermission(service.m_ctx, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            service.m_ctx.startActivity(new Intent(service.m_ctx, PermissionActivity.class));
        } else {
            service.m_selector.init();
        }
    }

    /**
     * Does nothing until MainActivity has created its service.
     */
    public static void showSelector(CalendarSelector.OnCalendarSelected listener) {
        if (MainActivity.mCalendar != null) {
            MainActivity.mCalendar.m_selector.show(listener);
        }
    }
}
