package org.ralverex.tizencalendarservice;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (mvn -q test -Dtest=Start): a phone with a few events, the app opened on it, its
 * service started and a watch asking for the events of the next week.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        phone.event(phone.work, "Planning", "Room 4", phone.today + 33 * Phone.HOUR, phone.today + 34 * Phone.HOUR);
        phone.event(phone.home, "Dentist", "", phone.today + 58 * Phone.HOUR, phone.today + 59 * Phone.HOUR);
        phone.event(phone.work, "Review", "Room 2", phone.today + 81 * Phone.HOUR, phone.today + 83 * Phone.HOUR);
        Phone.grant();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Calendar screen:\n" + Phone.rows(activity, 3));

        ProviderService service = Robolectric.buildService(ProviderService.class).create().get();
        SAPeerAgent watch = new SAPeerAgent();
        watch.requestServiceConnection(service);
        String request = "{\"command\":\"events\",\"start\":" + phone.today + ",\"end\":" + (phone.today + 7 * CalendarService.DAY_MS) + "}";
        System.out.println("watch asks: " + request);
        watch.send(ProviderService.TIZENPROVIDER_CHANNEL_ID, request.getBytes());
        System.out.println("watch gets: " + new String(watch.read(5000)));
    }
}
