/*
 * Checks CalendarService against the calendar provider that Phone registers with a Work and a Home
 * calendar. It covers the watch's event list and badges, the Calendar screen's plain lines and
 * rows, unticking a calendar, and the permission request. Each test gets a fresh Phone, which
 * resets the app's static state, and events are placed in hours and days from local midnight.
 */
package org.ralverex.tizencalendarservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarServiceTest {
    /**
     * JUnit builds a new test object for each test, so each test starts from a new Phone.
     */
    final Phone phone = new Phone();
    /**
     * Collects the status lines the service reports through its Listener.
     */
    final List<String> reports = new ArrayList<>();
    final long day = CalendarService.DAY_MS;

    CalendarService service() {
        // Granted before the service exists, so its queries do not fail on permission.
        Phone.grant();
        return new CalendarService(Phone.app(), reports::add);
    }

    @Test
    public void eventsOfTheSpanAsTheWatchGetsThem() throws Exception {
        // Before ends ahead of the span and After begins exactly at its end, so of these five
        // events only the three inside today are returned.
        phone.event(phone.work, "Before", "", phone.today - 3 * Phone.HOUR, phone.today - 2 * Phone.HOUR);
        phone.event(phone.work, "Planning", "Room 4", phone.today + 2 * Phone.HOUR, phone.today + 3 * Phone.HOUR);
        phone.event(phone.home, "Dentist", "", phone.today + 5 * Phone.HOUR, phone.today + 6 * Phone.HOUR);
        phone.event(phone.work, "Review", "", phone.today + 7 * Phone.HOUR, phone.today + 8 * Phone.HOUR);
        phone.event(phone.work, "After", "", phone.today + day, phone.today + day + Phone.HOUR);
        CalendarService service = service();

        JSONArray events = new JSONObject(service.getEvents(phone.today, phone.today + day, -1, false)).getJSONArray("events");
        assertEquals(3, events.length());
        JSONObject first = events.getJSONObject(0);
        assertEquals("Planning", first.getString("title"));
        // Planning begins 2 hours after start, which is 120 minutes, and ends at 180.
        assertEquals(120, first.getLong("start"));
        assertEquals(180, first.getLong("end"));
        assertFalse(first.getBoolean("allday"));
        assertEquals("Room 4", first.getString("location"));
        assertEquals("Work", first.getString("calendar"));
        // The colour Phone gave the Work calendar.
        assertEquals(0xff1565c0, first.getInt("color"));
        assertEquals("Dentist", events.getJSONObject(1).getString("title"));
        assertTrue(reports.contains("events: 3 sent"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Phone.app()).getLong("CalendarService_Uploaded", 0) > 0);

        // a count limit, the colour dropped, a hidden calendar left out
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit()
                .putString("calendarselector_index", phone.home + ",0;").commit();
        // The preference just committed hides Home, and readEvents builds a new selector, so the
        // same service sees the change. The limit of 1 keeps only Planning, and true drops the
        // colour.
        events = new JSONObject(service.getEvents(phone.today, phone.today + day, 1, true)).getJSONArray("events");
        assertEquals(1, events.length());
        assertFalse(events.getJSONObject(0).has("color"));
        events = new JSONObject(service.getEvents(phone.today, phone.today + day, -1, true)).getJSONArray("events");
        // With Dentist's calendar hidden, Review moves up to second.
        assertEquals("Planning", events.getJSONObject(0).getString("title"));
        assertEquals("Review", events.getJSONObject(1).getString("title"));
    }

    @Test
    public void badgesCountTheEventsOfEachDay() throws Exception {
        phone.event(phone.work, "Planning", "", phone.today + 2 * Phone.HOUR, phone.today + 3 * Phone.HOUR);
        // Trip runs one hour into day 3, so it counts on days 2 and 3. Review adds to day 3, whose
        // colour stays Home's because Trip begins first.
        phone.event(phone.home, "Trip", "", phone.today + 2 * day + Phone.HOUR, phone.today + 3 * day + Phone.HOUR);
        phone.event(phone.work, "Review", "", phone.today + 3 * day, phone.today + 3 * day + Phone.HOUR);

        JSONArray badges = new JSONObject(service().getEventBadges(phone.today, phone.today + 7 * day, false)).getJSONArray("badges");
        // Days 1, 4, 5 and 6 hold nothing, so they have no entry.
        assertEquals("[{\"day\":0,\"count\":1,\"color\":" + 0xff1565c0 + "},"
                + "{\"day\":2,\"count\":1,\"color\":" + 0xff2e7d32 + "},"
                + "{\"day\":3,\"count\":2,\"color\":" + 0xff2e7d32 + "}]", badges.toString());
    }

    @Test
    public void plainLinesKeepEmptyFieldsForTheScreen() throws Exception {
        // A calendar with an empty name, so its events carry an empty calendar field.
        long calendar = phone.calendar("", 0);
        // A null location, which comes back as an empty field.
        phone.event(calendar, "Call", null, phone.today + Phone.HOUR, phone.today + 2 * Phone.HOUR);
        phone.event(phone.work, "A;B", "", phone.today + 3 * Phone.HOUR, phone.today + 4 * Phone.HOUR);
        MainActivity.mCalendar = service();

        // Call runs from 60 to 120 minutes with empty all-day, location and calendar fields, and
        // the ';' in "A;B" becomes a space.
        assertEquals("60;120;;Call;;\n180;240;;A B;;Work\n", CalendarService.getEventsPlain());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each row is the formatted start, " - ", the title, " #" and the calendar name; the empty
        // name leaves a bare '#'.
        assertEquals(CalendarService.formatDate(phone.today, Phone.HOUR, false) + " - Call #\n"
                + CalendarService.formatDate(phone.today, 3 * Phone.HOUR, false) + " - A B #Work\n", Phone.rows(activity, 2));
    }

    @Test
    public void untickedCalendarLeavesListAndWatchAndStaysUnticked() throws Exception {
        phone.event(phone.work, "Planning", "", phone.today + 2 * Phone.HOUR, phone.today + 3 * Phone.HOUR);
        phone.event(phone.home, "Dentist", "", phone.today + 5 * Phone.HOUR, phone.today + 6 * Phone.HOUR);
        // Created before the untick, to show that an existing service still sees the changed
        // selection.
        CalendarService watchSide = service();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.rows(activity, 2);

        shadowOf(activity).clickMenuItem(R.id.menu_calendar_selector);
        ListView calendars = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Row 1 is Home, the second calendar; clicking its box unticks it.
        View homeRow = calendars.getAdapter().getView(1, null, calendars);
        ((CheckBox) homeRow.findViewById(R.id.checkBox)).performClick();

        // The screen refills with only the Work event.
        assertTrue(Phone.rows(activity, 1).contains("Planning #Work"));
        assertEquals(1, new JSONObject(watchSide.getEvents(phone.today, phone.today + day, -1, true)).getJSONArray("events").length());
        // A new selector reads the saved ticks, so the choice outlives the dialog.
        CalendarSelector selector = new CalendarSelector(Phone.app());
        assertFalse(selector.isVisible((int) phone.home, true));
        assertTrue(selector.isVisible((int) phone.work, false));
    }

    @Test
    public void withoutPermissionTheAppAsksForIt() {
        // There is no grant here, so starting the activity asks for the permission.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), asked.getComponent().getClassName());

        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class, asked).setup();
        PermissionActivity permission = controller.get();
        assertEquals(Manifest.permission.READ_CALENDAR, shadowOf(permission).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(permission.isFinishing());
        // A granted result makes the request screen finish.
        permission.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_CALENDAR},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(permission.isFinishing());
    }
}
