/*
 * Checks the main activity. The Calendar screen is the default and lists events of both calendars
 * in begin order, the drawer opens the website and the support mail, and Back from the Log screen
 * returns to the Calendar screen. Each test starts from a fresh Phone and grants the calendar
 * permission before the activity is built.
 */
package org.ralverex.tizencalendarservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Phone phone = new Phone();

    MainActivity start() {
        Phone.grant();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Calls the activity's navigation handler directly, then idles the main looper so the fragment
     * change is applied before the checks.
     */
    static void select(MainActivity activity, int id) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        MenuItem item = nav.getMenu().findItem(id);
        activity.onNavigationItemSelected(item);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void calendarScreenShowsTheEventsOfBothCalendars() throws Exception {
        // Dentist is inserted first but begins later, at 58 hours from midnight against Planning's
        // 33, so the row order shows the sort by begin.
        phone.event(phone.home, "Dentist", "", phone.today + 58 * Phone.HOUR, phone.today + 59 * Phone.HOUR);
        phone.event(phone.work, "Planning", "Room 4", phone.today + 33 * Phone.HOUR, phone.today + 34 * Phone.HOUR);
        MainActivity activity = start();

        String tomorrow = CalendarService.formatDate(phone.today, 33 * Phone.HOUR, false);
        String after = CalendarService.formatDate(phone.today, 58 * Phone.HOUR, false);
        // Each row is the formatted start, the title, and the calendar name after '#'.
        assertEquals(tomorrow + " - Planning #Work\n" + after + " - Dentist #Home\n", Phone.rows(activity, 2));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof CalendarFragment);
    }

    @Test
    public void drawerOpensWebsiteAndSupportMail() {
        MainActivity activity = start();

        select(activity, R.id.nav_show_website);
        // The website entry starts a view intent carrying the site's address.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.vendor.example", web.getDataString());

        select(activity, R.id.nav_contact_support);
        // The support entry starts a send intent with the support address as its only recipient.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void backFromLogReturnsToCalendar() {
        MainActivity activity = start();
        select(activity, R.id.nav_app_log);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof LogFragment);

        // Back from the Log screen returns to the Calendar screen instead of finishing the
        // activity.
        activity.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof CalendarFragment);
        assertTrue(!activity.isFinishing());
    }
}
