/*
 * Checks the Log screen: service lines with the active box, the limit of 20 shown lines, and
 * restoring the log after the activity is destroyed and serviceText is cleared as in a new
 * process.
 */
package org.ralverex.tizencalendarservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LogFragmentTest {
    final Phone phone = new Phone();

    /**
     * Builds the main screen and switches to the Log screen through the navigation handler.
     */
    static MainActivity logScreen(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.setup().get();
        MainActivityTest.select(activity, R.id.nav_app_log);
        return activity;
    }

    static String log(MainActivity activity) {
        // Idles the main looper first, so posted updates reach the text view before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void serviceLinesShowWithTheActiveBox() {
        Phone.grant();
        MainActivity activity = logScreen(Robolectric.buildActivity(MainActivity.class));
        ProviderService service = Robolectric.buildService(ProviderService.class).create().get();
        // A watch asks the service for a connection, which logs the request and then the
        // established connection.
        new SAPeerAgent().requestServiceConnection(service);

        assertTrue(log(activity).endsWith("connection: requested\nconnection: established"));
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox)).isChecked());
        // Marking the service inactive unticks the box once the looper runs.
        service.serviceActive(false);
        log(activity);
        assertFalse(((CheckBox) activity.findViewById(R.id.checkBox)).isChecked());
    }

    @Test
    public void onlyTheLast20LinesShow() {
        MainActivity activity = logScreen(Robolectric.buildActivity(MainActivity.class));
        for (int i = 1; i <= 25; i++) LogFragment.log("line " + i);

        String[] lines = log(activity).split("\n");
        assertEquals(20, lines.length);
        assertEquals("line 6", lines[0]);
        assertEquals("line 25", lines[19]);
    }

    @Test
    public void logSurvivesARestart() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class);
        logScreen(first);
        LogFragment.log("init: !no watch");
        // Destroying the activity, then clearing serviceText below, leaves only the saved copy.
        first.pause().stop().destroy();

        MainActivity.serviceText = "";
        MainActivity activity = logScreen(Robolectric.buildActivity(MainActivity.class));
        // The saved line comes back, and new lines append after it.
        assertEquals("init: !no watch", log(activity));
        LogFragment.log("connection: requested");
        assertEquals("init: !no watch\nconnection: requested", log(activity));
    }
}
