/*
 * Checks the provider service end to end. A watch peer connects, sends JSON requests on the
 * provider channel and reads the replies. The tests cover event and badge replies, the other
 * commands and their errors, the Send button's push of 120 days with the upload line on the
 * Calendar screen, and what a lost connection changes. Each test starts from a fresh Phone, and
 * connect grants the permission before building the service.
 */
package org.ralverex.tizencalendarservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProviderServiceTest {
    final Phone phone = new Phone();
    final long day = CalendarService.DAY_MS;
    ProviderService service;
    /**
     * The watch side: the tests send through it and read what the service writes back.
     */
    final SAPeerAgent watch = new SAPeerAgent();

    /** The service as the phone runs it, a watch connected to it. */
    void connect() {
        Phone.grant();
        service = Robolectric.buildService(ProviderService.class).create().get();
        watch.requestServiceConnection(service);
    }

    String ask(String request) throws Exception {
        // Sends the request text as bytes and waits up to 5000 ms for a reply; null means none
        // came.
        watch.send(ProviderService.TIZENPROVIDER_CHANNEL_ID, request.getBytes());
        byte[] reply = watch.read(5000);
        return reply == null ? null : new String(reply);
    }

    @Test
    public void watchGetsEventsAndBadgesOfItsSpan() throws Exception {
        phone.event(phone.work, "Planning", "", phone.today + 2 * Phone.HOUR, phone.today + 3 * Phone.HOUR);
        phone.event(phone.home, "Dentist", "", phone.today + 5 * Phone.HOUR, phone.today + 6 * Phone.HOUR);
        phone.event(phone.work, "Review", "", phone.today + 2 * day, phone.today + 2 * day + Phone.HOUR);
        connect();

        // count 2 keeps Planning and Dentist of the three events in the 3-day span, and this reply
        // carries no colour field.
        JSONArray events = new JSONObject(ask("{\"command\":\"events\",\"start\":" + phone.today + ",\"end\":"
                + (phone.today + 3 * day) + ",\"count\":2,\"gmt\":true}")).getJSONArray("events");
        assertEquals(2, events.length());
        assertEquals("Dentist", events.getJSONObject(1).getString("title"));
        assertFalse(events.getJSONObject(1).has("color"));

        JSONArray badges = new JSONObject(ask("{\"command\":\"eventbadges\",\"start\":" + phone.today + ",\"end\":"
                + (phone.today + 3 * day) + "}")).getJSONArray("badges");
        // Day 0 counts Planning and Dentist and takes Work's colour because Planning begins first;
        // day 2 has Review.
        assertEquals("[{\"day\":0,\"count\":2,\"color\":" + 0xff1565c0 + "},{\"day\":2,\"count\":1,\"color\":" + 0xff1565c0 + "}]",
                badges.toString());
    }

    @Test
    public void otherRequestsGetTheirReplies() throws Exception {
        connect();
        // openurl starts a view intent for the address given in the request.
        ask("{\"command\":\"openurl\",\"url\":\"https://www.vendor.example/help\"}");
        Intent browser = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.vendor.example/help", browser.getDataString());

        // A known but unsupported command, an unknown command and non-JSON text each get their own
        // error reply.
        assertEquals("{\"error\":\"invalid fucntion\"}", ask("{\"command\":\"sms\"}"));
        assertEquals("{\"error\":\"unknown command\"}", ask("{\"command\":\"weather\"}"));
        assertEquals("{\"error\":\"json error\"}", ask("events please"));
    }

    @Test
    public void sendPushesTheNext120DaysAndTheScreenShowsTheUpload() throws Exception {
        phone.event(phone.work, "Planning", "", phone.today + 2 * Phone.HOUR, phone.today + 3 * Phone.HOUR);
        // Holiday begins at day 119, inside the 120-day span; Too late begins at day 121, outside
        // it.
        phone.event(phone.home, "Holiday", "", phone.today + 119 * day, phone.today + 120 * day);
        phone.event(phone.home, "Too late", "", phone.today + 121 * day, phone.today + 122 * day);
        connect();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The upload line as it reads before any Send.
        String before = ((TextView) activity.findViewById(R.id.calendar_uploaded)).getText().toString();

        // Send pushes the events to the connected watch with no request, so the reply is read
        // straight from the peer.
        activity.findViewById(R.id.calendar_send).performClick();
        JSONArray events = new JSONObject(new String(watch.read(5000))).getJSONArray("events");
        assertEquals(2, events.length());
        assertEquals("Holiday", events.getJSONObject(1).getString("title"));

        // Reselecting the Calendar screen redraws the upload line.
        MainActivityTest.select(activity, R.id.nav_app_calendar);
        String after = ((TextView) activity.findViewById(R.id.calendar_uploaded)).getText().toString();
        assertEquals(activity.getString(R.string.calendar_not_uploaded), before);
        assertTrue(after.startsWith(activity.getString(R.string.calendar_last_uploaded)));
    }

    @Test
    public void lostConnectionMarksTheServiceInactive() throws Exception {
        connect();
        // Connecting puts the service in the foreground with a notification and marks it active.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(MainActivity.serviceActive);
        watch.disconnect(0);
        // Idled so the toast and state changes that follow the disconnect are applied before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Phone.app().getString(R.string.ConnectionTerminateddMsg), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.serviceActive);
        // After the loss, events can no longer be sent and the log ends with the lost connection.
        assertFalse(ProviderService.canSendEvents());
        assertTrue(MainActivity.serviceText.endsWith("Connection lost"));
    }
}
